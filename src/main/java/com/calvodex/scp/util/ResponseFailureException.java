/*
 * Exception for a failed HTTP response that carries its status code. The message-only constructor
 * leaves the code at 404, while the StatusLine constructor copies the code and the reason phrase.
 */
package com.calvodex.scp.util;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ResponseFailureException extends Exception {

    private int statusCode = HttpStatus.SC_NOT_FOUND;

    public ResponseFailureException(String message) {
        super(message);
    }

    public ResponseFailureException(StatusLine statusLine) {
        super(statusLine.getReasonPhrase());
        statusCode = statusLine.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

}
