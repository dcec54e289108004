// Stand-in for Fast Android Networking: receives the OkHttp response with its body as a JSON array, or the error (main thread).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

import org.json.JSONArray;

public interface OkHttpResponseAndJSONArrayRequestListener {
    void onResponse(Response okHttpResponse, JSONArray response);

    void onError(ANError anError);
}
