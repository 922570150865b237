/*
 * Request body pairing a resource id with a name; a field left unset stays null.
 */
package com.jaldarix.ttwk.net;

public final class MlResSet_C extends TKNwModel.Request {
    private String resourceId;
    private String name;

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
