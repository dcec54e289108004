// Stand-in for the Facebook SDK: the answer of a Graph request; here always an error, as no one is signed in.
package com.facebook;

public final class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
