// Replaces OkGo's Response (com.lzy.okgo), which is not served here: the body, status code and failure of a request.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final Throwable exception;

    public Response(T body, int code, Throwable exception) {
        this.body = body;
        this.code = code;
        this.exception = exception;
    }

    /** The body (null when the request failed before an answer). */
    public T body() {
        return body;
    }

    /** The HTTP status (0 when no answer came). */
    public int code() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }
}
