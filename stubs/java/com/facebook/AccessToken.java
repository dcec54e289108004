// Stand-in for the Facebook SDK: a sign-in token; nobody is signed in here, so the current token is null.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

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
