/*
 * Unchecked base exception whose four constructors pass the message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.cyderix.common.exception;

/**
 * a Mars exception.
 * 
 */
public class AMarsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AMarsException() {
	super();
    }

    public AMarsException(String msg) {
	super(msg);
    }

    public AMarsException(Throwable ex) {
	super(ex);
    }

    public AMarsException(String msg, Throwable ex) {
	super(msg, ex);
    }

}
