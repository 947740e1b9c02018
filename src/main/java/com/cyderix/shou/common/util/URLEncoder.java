/*
 * Wraps java.net.URLEncoder and URLDecoder, using UTF-8 by default and trimming string input. The
 * class shares the JDK name, so the JDK encoder is fully qualified. Failures return the input as
 * given, so a null string comes back null.
 */
package com.cyderix.shou.common.util;

import java.net.URLDecoder;

public class URLEncoder {
    public static String urlEncoder(char value) {
        String result;
        try {
            result = java.net.URLEncoder.encode(value + "", "UTF-8");
        } catch (Exception e) {
            result = value + "";
        }
        return result;
    }

    public static String urlEncoder(String value) {
        try {
            // Form encoding turns a space into "+"; for example, " a b " trims to "a b" and
            // encodes to "a+b".
            value = java.net.URLEncoder.encode(value.trim(), "UTF-8");
        } catch (Exception e) {
        }
        return value;
    }

    public static String urlEncoder(String value, String character) {
        try {
            // An unknown charset name throws before the assignment, so the untrimmed input is
            // returned.
            value = java.net.URLEncoder.encode(value.trim(), character);
        } catch (Exception e) {
        }
        return value;
    }

    public static String urlDecoder(char value) {
        String result;
        try {
            result = URLDecoder.decode(value + "", "UTF-8");
        } catch (Exception e) {
            result = value + "";
        }
        return result;
    }

    public static String urlDecoder(String value) {
        try {
            // A malformed escape such as a lone "%" throws IllegalArgumentException, and the
            // untrimmed input is returned.
            value = URLDecoder.decode(value.trim(), "UTF-8");
        } catch (Exception e) {
        }
        return value;
    }
}
