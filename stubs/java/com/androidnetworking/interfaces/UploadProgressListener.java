// Stand-in for Fast Android Networking: told how many bytes of a request body are sent so far (main thread).
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
