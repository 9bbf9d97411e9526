/*
 * Checked pairing error; errorCode stays -1 unless a response status is supplied.
 */
package com.cyteria.home.companion.pairing.esp;

public class EspPairingException extends Exception {
    private int errorCode = -1;

    public EspPairingException(String error) {
        super(error);
    }

    public EspPairingException(String error, int errorCode) {
        super(error);
        this.errorCode = errorCode;
    }
}
