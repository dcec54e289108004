// Stand-in for Fast Android Networking: a failed request. errorDetail says how: "connectionError" (server not reached), "httpError" (status 400 or more, with errorCode and errorBody), "parseError" (answer not of the expected kind), "requestError" (request could not be made).
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String HTTP_ERROR = "httpError";
    public static final String PARSE_ERROR = "parseError";
    public static final String REQUEST_ERROR = "requestError";

    private final String errorDetail;
    private final int errorCode;
    private final String errorBody;

    public ANError(String errorDetail, Throwable cause) {
        super(errorDetail + ": " + cause, cause);
        this.errorDetail = errorDetail;
        this.errorCode = 0;
        this.errorBody = null;
    }

    public ANError(int errorCode, String errorBody) {
        super(HTTP_ERROR + ": " + errorCode);
        this.errorDetail = HTTP_ERROR;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
