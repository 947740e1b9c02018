package com.cyderix.common.exception;

/**
 * exception when processing http request.
 */
public class HttpException extends AMarsException {
    /**
     * Only the default constructor exists, so no message or cause can be attached.
     */
    private static final long serialVersionUID = 1L;
}
