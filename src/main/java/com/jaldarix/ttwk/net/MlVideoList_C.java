/*
 * Request body with a user id, a tag id, a tagIds_and list and two long timestamps, tsFirst and
 * tsLast. Unset strings stay null, and unset timestamps stay 0.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlVideoList_C extends TKNwModel.Request {
    private String userId;
    private String tagId;
    private ArrayList<String> tagIds_and;
    private long tsFirst;
    private long tsLast;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagIds_and(ArrayList<String> tagIds_and) {
        this.tagIds_and = tagIds_and;
    }

    public void setTsFirst(long tsFirst) {
        this.tsFirst = tsFirst;
    }

    public void setTsLast(long tsLast) {
        this.tsLast = tsLast;
    }
}
