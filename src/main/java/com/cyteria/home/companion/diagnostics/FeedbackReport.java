/*
 * Pairs a feedback form with a message string, both set in the constructor and only exposed
 * through getters.
 */
package com.cyteria.home.companion.diagnostics;

public class FeedbackReport {

    private FeedbackForm form;
    private String message;

    public FeedbackReport(FeedbackForm form, String message) {
        this.form = form;
        this.message = message;
    }

    public FeedbackForm getForm() {
        return form;
    }

    public String getMessage() {
        return message;
    }
}
