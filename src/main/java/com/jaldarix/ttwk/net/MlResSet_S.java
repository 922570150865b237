/*
 * Response subtype holding one TKNwModel.Resource, readable only through its getter.
 */
package com.jaldarix.ttwk.net;

public final class MlResSet_S extends TKNwModel.Response {
    private TKNwModel.Resource resource;

    public TKNwModel.Resource getResource() {
        return resource;
    }
}
