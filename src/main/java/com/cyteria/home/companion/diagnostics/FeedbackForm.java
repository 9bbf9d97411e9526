/*
 * Holds four feedback fields whose SerializedName keys fix the JSON names Gson uses, independent
 * of field names; only the email can be read back through a getter.
 */
package com.cyteria.home.companion.diagnostics;

import com.google.gson.annotations.SerializedName;

public class FeedbackForm {

    @SerializedName("email")
    private String email;
    @SerializedName("name")
    private String name;
    @SerializedName("subject")
    private String subject;
    @SerializedName("comments")
    private String comments;

    public FeedbackForm(String email, String name, String subject, String comments) {
        this.email = email;
        this.name = name;
        this.subject = subject;
        this.comments = comments;
    }

    public String getEmail() {
        return email;
    }
}
