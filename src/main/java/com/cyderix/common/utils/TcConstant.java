/*
 * Shared constant codes: message kinds for showing or removing toasts, progress and dialogs, HTTP
 * method names, dialog kinds, error categories and a debug flag.
 */
package com.cyderix.common.utils;

/**
 * this class defines system default values.
 */
public class TcConstant {

	public static final int SHOW_TOAST = 0;
	
	public static final int SHOW_PROGRESS = 1;
	
	public static final int REMOVE_PROGRESS = 2;
	
	public static final int REMOVE_DIALOGBOTTOM = 3;
	
	public static final int REMOVE_DIALOGCENTER = 4;
	
	public static final int REMOVE_DIALOGTOP = 5;
	
	public static final String HTTP_GET = "get";
	
	public static final String HTTP_POST = "post";
	
	public static final String mAppName = "cyderix";
	
	/**
	 * Dialog kind codes start at 10, clear of the 0 to 5 message codes.
	 */
	public static final int DIALOGPROGRESS = 10;
    
    public static final int DIALOGBOTTOM = 11;
    
    public static final int DIALOGCENTER = 12;
    
    public static final int DIALOGTOP = 13;
    
    public static final String CYDERIX_DEALER = "CYDERIX_DEALER";
    
    /**
     * Error codes reuse 0 to 2, so they form a separate code space from the message codes.
     */
    public static final int ERROR_NORMAL = 0;
    
    public static final int ERROR_NETWORK_FAILED = 1;
    
    public static final int ERROR_IO_FAILED = 2;

	/**
	 * Not final, so any code can change it at runtime; it starts enabled.
	 */
	public static boolean DEBUG = true;
    
}
