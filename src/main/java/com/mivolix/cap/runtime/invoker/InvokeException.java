/*
 * Unchecked exception that carries an integer error code alongside the usual message and cause;
 * HttpJsonInvoker passes that code straight to sendError, and the invoker code uses values such as
 * 404 and 500.
 */
package com.mivolix.cap.runtime.invoker;

public class InvokeException extends RuntimeException {
    private int errorCode;
    public InvokeException (int errorCode) {
        this.errorCode = errorCode;
    }

    public InvokeException (String message, int errorCode) {
        super (message);
        this.errorCode = errorCode;
    }

    public InvokeException (String message, Throwable cause, int errorCode) {
        super (message, cause);
        this.errorCode = errorCode;
    }

    public InvokeException (Throwable cause, int errorCode) {
        super (cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode () {
        return errorCode;
    }
}
