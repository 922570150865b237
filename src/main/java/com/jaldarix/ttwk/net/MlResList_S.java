/*
 * Response subtype holding a TKNwModel.Resource list; its getter hands back the stored list
 * itself, not a copy.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlResList_S extends TKNwModel.Response {
    private ArrayList<TKNwModel.Resource> resources;

    public ArrayList<TKNwModel.Resource> getResources() {
        return resources;
    }
}
