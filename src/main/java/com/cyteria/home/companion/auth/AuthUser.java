/*
 * Parcelable holder for a Firebase user and its ID token string. The token stays null until a
 * sign-in step or the token listener sets it. The user can be swapped in place after a reload.
 */
package com.cyteria.home.companion.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.auth.FirebaseUser;

public class AuthUser implements Parcelable {
    private String token = null;
    private FirebaseUser user;


    public static final Parcelable.Creator<AuthUser> CREATOR = new Creator<AuthUser>() {
        @Override
        public AuthUser createFromParcel(Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public AuthUser[] newArray(int size) {
            return new AuthUser[size];
        }
    };


    public AuthUser(FirebaseUser user){
        this.user = user;
    }

    /**
     * Reads the token and then the user, the same order writeToParcel writes them, so changing one
     * order needs the other changed too.
     */
    protected AuthUser(Parcel in) {
        this.token = in.readString();
        this.user = in.readParcelable(FirebaseUser.class.getClassLoader());
    }

    public void setToken(String token){
        this.token = token;
    }

    public FirebaseUser getUser(){
        return this.user;
    }

    public String getToken() {
        return token;
    }

    public String getUid(){
        return user != null ? user.getUid(): null;
    }

    public String getUserId(){
        return getUid();
    }

    public boolean hasUser(){
        return user != null;
    }

    public void setUser(FirebaseUser user) {
        this.user =  user;
    }

    public boolean isVerified(){
        return user != null && user.isEmailVerified();
    }

    /**
     * Unlike getUid and isVerified, this requires a non-null user.
     */
    public String getEmail() {
        return user.getEmail();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeParcelable(this.user, flags);
    }



}
