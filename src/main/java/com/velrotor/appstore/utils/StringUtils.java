package com.velrotor.appstore.utils;

public class StringUtils {

    /**
     * True for null, an empty string or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
