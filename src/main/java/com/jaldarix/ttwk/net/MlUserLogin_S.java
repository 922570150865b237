/*
 * Response subtype grouping a token string, a long expireTime, a TKNwModel.User and a boolean
 * isNew, each exposed through a getter and none through a setter.
 */
package com.jaldarix.ttwk.net;

public final class MlUserLogin_S extends TKNwModel.Response {
    private String token;
    private long expireTime;
    private TKNwModel.User user;
    private boolean isNew;

    public String getToken() {
        return token;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public TKNwModel.User getUser() {
        return user;
    }

    public boolean isNew() {
        return isNew;
    }
}
