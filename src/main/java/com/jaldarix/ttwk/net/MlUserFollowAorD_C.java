/*
 * Request subtype with a userId that can be set but not read here.
 */
package com.jaldarix.ttwk.net;

public class MlUserFollowAorD_C extends TKNwModel.Request {
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
