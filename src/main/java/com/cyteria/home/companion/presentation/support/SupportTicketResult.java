/*
 * Wraps the outcome of sending a support ticket as one of three int codes, which SupportFragment
 * switches on to show progress, success or failure.
 */
package com.cyteria.home.companion.presentation.support;

public class SupportTicketResult {

    public final static int STATUS_INITIAL = 0;

    public final static int STATUS_SUCCESS = 1;

    public final static int STATUS_FAILURE = 2;

    private int statusCode;

    public SupportTicketResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
