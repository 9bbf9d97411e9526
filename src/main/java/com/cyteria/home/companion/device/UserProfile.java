/*
 * Request body for profile writes, with a Gson name on each field; the builder fills only the
 * fields a caller sets and leaves the rest null.
 */
package com.cyteria.home.companion.device;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfile implements Serializable {

    /**
     * Fixed at 1 for every instance: no constructor argument or setter changes it.
     */
    @SerializedName("type")
    private int type = 1;

    @SerializedName("email")
    private String email;

    @SerializedName("name")
    private String name;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("pushToken")
    public String pushToken;

    @SerializedName("dashboardPushToken")
    private String dashboardPushToken;

    @SerializedName("uid")
    public String uid;

    /**
     * uid and dashboardPushToken are not set here and start null.
     */
    public UserProfile(String email, String name, String phoneNumber, String pushToken) {
        this.email = email;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.pushToken = pushToken;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Compares type, email, name, phoneNumber, pushToken and uid; profiles that differ only in
     * dashboardPushToken are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfile that = (UserProfile) o;

        if (type != that.type) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null)
            return false;
        if (pushToken != null ? !pushToken.equals(that.pushToken) : that.pushToken != null)
            return false;
        return uid != null ? uid.equals(that.uid) : that.uid == null;
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, a null counting as 0, so
     * equal profiles hash alike.
     */
    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        result = 31 * result + (pushToken != null ? pushToken.hashCode() : 0);
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        return result;
    }

    /**
     * Wraps one profile made with all-null fields; each with method sets one field and returns the
     * builder for chaining.
     */
    public static class UserProfileBuilder {

        private final UserProfile profile;

        public UserProfileBuilder() {
            profile = new UserProfile(null, null, null, null);
        }

        public UserProfileBuilder withEmail(String email) {
            profile.setEmail(email);
            return this;
        }

        public UserProfileBuilder withName(String name) {
            profile.setName(name);
            return this;
        }

        public UserProfileBuilder withPushToken(String pushToken) {
            profile.setPushToken(pushToken);
            return this;
        }

        /**
         * Sets the field directly because UserProfile has no setter for it.
         */
        public UserProfileBuilder withDashboardPushToken(String dashboardPushToken) {
            profile.dashboardPushToken = dashboardPushToken;
            return this;
        }

        /**
         * Returns the same instance every time, so with calls made after build still change the
         * built profile.
         */
        public UserProfile build() {
            return profile;
        }
    }
}
