/*
 * Declares one static native method that takes a path string and returns a path string.
 */
package com.jaldarix.ttweike;

public class WKTHelper {
    public static native String pathOfPrepare(String pathTT);
}
