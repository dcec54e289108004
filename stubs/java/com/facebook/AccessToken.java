// Stand-in for the Facebook SDK: a sign-in token; nobody is signed in here, so the current token is null.
package com.facebook;

public final class AccessToken {
    private String token;

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public boolean isDataAccessExpired() {
        return false;
    }
}
