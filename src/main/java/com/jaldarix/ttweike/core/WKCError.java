/*
 * An error code type whose encoding check is answered by native code, and which supplies no
 * message text of its own for any code.
 */
package com.jaldarix.ttweike.core;

import com.jaldarix.ttweike.WKTError;

public class WKCError extends WKTError {
    public WKCError(int code) {
        super(code);
    }

    public WKCError(int code, String msg) {
        super(code, msg);
    }

    public boolean isPlayerEncodeNoSupport() {
        return nativeIsPlayerEncodeNoSupport(getCode());
    }

    @Override
    protected String getCodeMsg(int code) {
        return null;
    }

    private native boolean nativeIsPlayerEncodeNoSupport(int code);
}
