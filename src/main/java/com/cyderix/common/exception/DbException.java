/*
 * Database error that extends SQLiteException, so handlers for SQLiteException also catch it; it
 * carries only an optional message.
 */
package com.cyderix.common.exception;

import android.database.sqlite.SQLiteException;

/**
 * runtime exception when database operations.
 */
public class DbException extends SQLiteException {
    private static final long serialVersionUID = 1L;

    public DbException() {
	super();
    }

    public DbException(String msg) {
	super(msg);
    }
}
