/*
 * Carries the code, HTTP status and message of a failed Google call. Code and status are 0 until
 * their setters run.
 */
package com.dalbevex.tenyear.model.google;

/**
 * A failed Google call: code is Google's error code (or one of GoogleUtil's own codes), httpCode
 * the HTTP status of the reply.
 */
public class GoogleException extends Exception {
    private int code;
    private int httpCode;
    /**
     * Replaces Throwable's message: getMessage returns this field, so the message is null after
     * the no-argument constructor until setMessage is called.
     */
    private String message;

    public GoogleException() {
        super();
    }

    public GoogleException(Exception e) {
        super(e);
        // Copies the cause's message so that getMessage reports it directly.
        this.message = e.getMessage();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
