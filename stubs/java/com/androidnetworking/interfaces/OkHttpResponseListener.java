// Stand-in for Fast Android Networking: receives the OkHttp response whatever its status, or the error when the server can't be reached (main thread).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
