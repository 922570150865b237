/*
 * Request body carrying one resource id alongside the inherited tk_headers.
 */
package com.jaldarix.ttwk.net;

public final class MlResDel_C extends TKNwModel.Request {
    private String resourceId;

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
