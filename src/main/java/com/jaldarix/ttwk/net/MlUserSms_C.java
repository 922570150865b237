/*
 * Request body carrying one phone number; TKLoginInput fills it from the phone field.
 */
package com.jaldarix.ttwk.net;

public final class MlUserSms_C extends TKNwModel.Request {
    private String phone;

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
