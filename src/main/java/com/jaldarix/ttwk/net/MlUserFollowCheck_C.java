/*
 * Request subtype with a write-only userId, laid out like MlUserFollowAorD_C.
 */
package com.jaldarix.ttwk.net;

public class MlUserFollowCheck_C extends TKNwModel.Request {
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
