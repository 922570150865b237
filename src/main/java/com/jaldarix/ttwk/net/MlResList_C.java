/*
 * Request body with a resource id and an onlyChanged flag; the flag is sent as false unless set.
 */
package com.jaldarix.ttwk.net;

public final class MlResList_C extends TKNwModel.Request {
    private String resourceId;
    private boolean onlyChanged;

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setOnlyChanged(boolean onlyChanged) {
        this.onlyChanged = onlyChanged;
    }
}
