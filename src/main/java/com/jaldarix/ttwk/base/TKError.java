/*
 * Error with a numeric code and optional message: getMsg returns the given message, else the
 * subclass's text for the code from getCodeMsg, else a fixed unknown-error text.
 */
package com.jaldarix.ttwk.base;

public abstract class TKError {
    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        if( this.msg == null )
        {
            String codeMsg = this.getCodeMsg(this.code);

            if( codeMsg != null )
            {
                return codeMsg;
            }
            else
            {
                return "未知错误";
            }
        }
        else
        {
            return this.msg;
        }
    }

    protected abstract String getCodeMsg(int code);

    public TKError(int code) {
        this.code = code;
        this.msg = null;
    }

    public TKError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
