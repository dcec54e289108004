// Stand-in for Fast Android Networking: a request and its builders, sent with OkHttp on a worker thread; the answer or the error reaches the listener on the main thread.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONArrayRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ANRequest<T extends ANRequest> {
    // Method codes, as Network.newRequest reads them back.
    static final int GET = 0, POST = 1, PUT = 2, DELETE = 3, PATCH = 5;
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE", "HEAD", "PATCH"};
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    // Requests go straight to a cached pool of daemon threads, and this stub has no counterpart to
    // the library's request priority (setPriority), so every request starts as soon as it is
    // dispatched, whatever its priority would have been.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ANRequest");
        t.setDaemon(true);
        return t;
    });

    private final int method;
    private final String url;
    // In this stub the tag is only stored and read back by getTag, whereas in the library it also
    // lets AndroidNetworking.cancel(tag) drop pending requests; nothing here can cancel a request.
    private final Object tag;
    private final Headers headers;
    private final RequestBody requestBody;
    private UploadProgressListener uploadProgressListener;
    private Consumer<ANError> errorListener;

    public ANRequest(BaseBuilder builder) {
        method = builder.method;
        tag = builder.tag;
        headers = builder.headers.build();
        requestBody = builder.body();
        HttpUrl parsed = HttpUrl.parse(builder.url);
        if (parsed == null || builder.query.isEmpty()) {
            url = builder.url;
        } else {
            HttpUrl.Builder withQuery = parsed.newBuilder();
            for (String[] q : builder.query) withQuery.addQueryParameter(q[0], q[1]);
            url = withQuery.build().toString();
        }
    }

    public int getMethod() {
        return method;
    }

    /** The full URL, query parameters included. */
    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    /** Null for a GET; the body as it will be sent otherwise. */
    public RequestBody getRequestBody() {
        return requestBody;
    }

    public T setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return (T) this;
    }

    /** Hands the error to the listener of the request. Runs on the main thread. */
    public void deliverError(ANError anError) {
        if (errorListener != null) errorListener.accept(anError);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        dispatch(listener::onError, false, body -> new JSONObject(text(body)),
                (response, parsed) -> listener.onResponse((JSONObject) parsed));
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        dispatch(listener::onError, false, body -> new JSONArray(text(body)),
                (response, parsed) -> listener.onResponse((JSONArray) parsed));
    }

    public void getAsString(StringRequestListener listener) {
        dispatch(listener::onError, false, ANRequest::text,
                (response, parsed) -> listener.onResponse((String) parsed));
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        dispatch(listener::onError, false, body -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) throw new IOException("not an image");
            return bitmap;
        }, (response, parsed) -> listener.onResponse((Bitmap) parsed));
    }

    /** Every HTTP status reaches onResponse; onError only hears of requests that got no answer. */
    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        dispatch(listener::onError, true, null, (response, parsed) -> listener.onResponse(response));
    }

    public void getAsOkHttpResponseAndJSONObject(OkHttpResponseAndJSONObjectRequestListener listener) {
        dispatch(listener::onError, false, body -> new JSONObject(text(body)),
                (response, parsed) -> listener.onResponse(response, (JSONObject) parsed));
    }

    public void getAsOkHttpResponseAndJSONArray(OkHttpResponseAndJSONArrayRequestListener listener) {
        dispatch(listener::onError, false, body -> new JSONArray(text(body)),
                (response, parsed) -> listener.onResponse(response, (JSONArray) parsed));
    }

    /** Sends the request on the calling thread. */
    public ANResponse<JSONObject> executeForJSONObject() {
        return executeFor(body -> new JSONObject(text(body)));
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        return executeFor(body -> new JSONArray(text(body)));
    }

    private interface Parser {
        Object parse(byte[] body) throws Exception;
    }

    private interface Delivery {
        void deliver(Response response, Object parsed);
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void dispatch(Consumer<ANError> onError, boolean everyStatus, Parser parser, Delivery delivery) {
        errorListener = onError;
        WORKERS.execute(() -> {
            Object[] outcome = send(everyStatus, parser);
            if (outcome[0] instanceof ANError) {
                onMainThread(() -> deliverError((ANError) outcome[0]));
            } else {
                onMainThread(() -> delivery.deliver((Response) outcome[0], outcome[1]));
            }
        });
    }

    private <R> ANResponse<R> executeFor(Parser parser) {
        Object[] outcome = send(false, parser);
        if (outcome[0] instanceof ANError) return new ANResponse<>(null, (ANError) outcome[0]);
        return new ANResponse<>((R) outcome[1], null);
    }

    /**
     * Sends the request and reads the whole answer. Returns {error} or {response, parsed body}; the
     * response handed on carries the body again, so that the listener can read it.
     */
    private Object[] send(boolean everyStatus, Parser parser) {
        Response response;
        byte[] body;
        try {
            Request request = new Request.Builder().url(url).headers(headers)
                    .method(METHOD_NAMES[method], requestBody == null ? null : withProgress(requestBody)).build();
            try (Response raw = CLIENT.newCall(request).execute()) {
                ResponseBody rawBody = raw.body();
                body = rawBody == null ? new byte[0] : rawBody.bytes();
                MediaType type = rawBody == null ? null : rawBody.contentType();
                response = raw.newBuilder().body(ResponseBody.create(body, type)).build();
            }
        } catch (IOException e) {
            return new Object[]{new ANError(ANError.CONNECTION_ERROR, e)};
        } catch (RuntimeException e) {
            return new Object[]{new ANError(ANError.REQUEST_ERROR, e)};
        }
        if (!everyStatus && response.code() >= 400) return new Object[]{new ANError(response.code(), text(body))};
        try {
            return new Object[]{response, parser == null ? null : parser.parse(body)};
        } catch (Exception e) {
            return new Object[]{new ANError(ANError.PARSE_ERROR, e)};
        }
    }

    /** The body as is, or counting the bytes written for the upload progress listener. */
    private RequestBody withProgress(RequestBody body) {
        UploadProgressListener listener = uploadProgressListener;
        if (listener == null) return body;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        long sent = written;
                        onMainThread(() -> listener.onProgress(sent, total));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    /**
     * What all the builders share: method, URL, tag, headers and query parameters. Each builder
     * declares its own setters, so that they keep their type when called on a raw builder.
     */
    public abstract static class BaseBuilder {
        final int method;
        final String url;
        final List<String[]> query = new ArrayList<>();
        final Headers.Builder headers = new Headers.Builder();
        Object tag;

        BaseBuilder(int method, String url) {
            this.method = method;
            this.url = url;
        }

        void header(String key, String value) {
            if (value != null) headers.add(key, value);
        }

        /** A parameter whose value is null is left out. */
        void queryParameter(String key, String value) {
            if (value != null) query.add(new String[]{key, value});
        }

        RequestBody body() {
            return null;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    // Unlike the library's builders, this one has no addPathParameter, so a {name} placeholder in
    // the URL would be sent as written.
    public static class GetRequestBuilder<T extends GetRequestBuilder> extends BaseBuilder {
        public GetRequestBuilder(String url) {
            super(GET, url);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            header(key, value);
            return (T) this;
        }

        public T addQueryParameter(String key, String value) {
            queryParameter(key, value);
            return (T) this;
        }
    }

    /**
     * The body is, first found: the JSON body (application/json, or the given content type), the
     * string body (text/plain, or the given content type), else a form body
     * (application/x-www-form-urlencoded whatever the content type) of the body parameters, in the
     * order added; a parameter whose value is null is left out.
     */
    public static class PostRequestBuilder<T extends PostRequestBuilder> extends BaseBuilder {
        private final FormBody.Builder form = new FormBody.Builder();
        private String json;
        private String string;
        private String contentType;

        public PostRequestBuilder(String url) {
            super(POST, url);
        }

        PostRequestBuilder(int method, String url) {
            super(method, url);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            header(key, value);
            return (T) this;
        }

        public T addQueryParameter(String key, String value) {
            queryParameter(key, value);
            return (T) this;
        }

        public T addBodyParameter(String key, String value) {
            if (value != null) form.add(key, value);
            return (T) this;
        }

        /** The value is sent as given, already encoded. */
        public T addUrlEncodeFormBodyParameter(String key, String value) {
            if (value != null) form.addEncoded(key, value);
            return (T) this;
        }

        public T addJSONObjectBody(JSONObject jsonObject) {
            json = jsonObject == null ? null : jsonObject.toString();
            return (T) this;
        }

        public T addJSONArrayBody(JSONArray jsonArray) {
            json = jsonArray == null ? null : jsonArray.toString();
            return (T) this;
        }

        public T addStringBody(String body) {
            string = body;
            return (T) this;
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return (T) this;
        }

        @Override
        RequestBody body() {
            MediaType type = contentType == null ? null : MediaType.parse(contentType);
            if (json != null) return RequestBody.create(json, type != null ? type : JSON);
            if (string != null) return RequestBody.create(string, type != null ? type : TEXT);
            return form.build();
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder<PostRequestBuilder> {
        public PutRequestBuilder(String url) {
            super(PUT, url);
        }
    }

    public static class PatchRequestBuilder extends PostRequestBuilder<PostRequestBuilder> {
        public PatchRequestBuilder(String url) {
            super(PATCH, url);
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder<PostRequestBuilder> {
        public DeleteRequestBuilder(String url) {
            super(DELETE, url);
        }
    }

    /** A multipart/form-data POST (or the given multipart type) of parameters and files. */
    public static class MultiPartBuilder<T extends MultiPartBuilder> extends BaseBuilder {
        private final MultipartBody.Builder parts = new MultipartBody.Builder();
        private String contentType;

        public MultiPartBuilder(String url) {
            super(POST, url);
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            header(key, value);
            return (T) this;
        }

        public T addQueryParameter(String key, String value) {
            queryParameter(key, value);
            return (T) this;
        }

        /** A parameter whose value is null is left out. */
        public T addMultipartParameter(String key, String value) {
            if (value != null) parts.addFormDataPart(key, value);
            return (T) this;
        }

        public T addMultipartFile(String key, File file) {
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            MediaType type = MediaType.parse(guessed != null ? guessed : "application/octet-stream");
            parts.addFormDataPart(key, file.getName(), RequestBody.create(file, type));
            return (T) this;
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return (T) this;
        }

        @Override
        RequestBody body() {
            MediaType type = contentType == null ? null : MediaType.parse(contentType);
            parts.setType(type != null && contentType.startsWith("multipart/") ? type : MultipartBody.FORM);
            return parts.build();
        }
    }
}
