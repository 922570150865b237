/*
 * Request body carrying a phone number and a code, filled through setters before sending.
 */
package com.jaldarix.ttwk.net;

public final class MlUserLogin_C extends TKNwModel.Request {
    private String phone;
    private String code;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
