// Stand-in for Fast Android Networking: receives a request's answer as text, or its error (main thread).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
