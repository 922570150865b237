/*
 * Response subtype holding a TKNwModel.Tag list; setTags stores the given reference as is, null
 * included.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlTagSearch_S extends TKNwModel.Response {
    private ArrayList<TKNwModel.Tag> tags;

    public ArrayList<TKNwModel.Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<TKNwModel.Tag> tags) {
        this.tags = tags;
    }
}
