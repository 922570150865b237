/*
 * Error value with an integer code and an optional message; getMsg() prefers an explicit message,
 * then the subclass's text for the code, and finally a fixed fallback text when that is null.
 */
package com.jaldarix.ttweike;

public abstract class WKTError {
    private int code;
    private String msg;

    public WKTError(int code){
        this.code = code;
        this.msg = null;
    }

    public WKTError(int code,String msg){
        this.code = code;
        this.msg = msg;
    }

    public int getCode(){
        return code;
    }

    public String getMsg(){
        if(msg != null){
            return msg;
        }
        String codeMsg = getCodeMsg(code);
        return (codeMsg != null)?codeMsg:"未知错误";
    }

    protected abstract String getCodeMsg(int code);
}
