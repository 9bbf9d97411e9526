/*
 * Result of one user-details load, holding either the server response or the error, stamped with
 * its creation time in milliseconds.
 */
package com.cyteria.home.companion.device;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.PairedDevicesResponse;

public class AccountResult extends Result<PairedDevicesResponse> {

    public long timestamp = System.currentTimeMillis();

    public AccountResult(PairedDevicesResponse userDetails) {
        super(userDetails);
    }

    public AccountResult(Throwable error) {
        super(error);
    }

    public PairedDevicesResponse getAccount() {
        return getValue();
    }
}
