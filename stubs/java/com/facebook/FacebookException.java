// Stand-in for the Facebook SDK: an error of the (absent) Facebook sign-in.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
