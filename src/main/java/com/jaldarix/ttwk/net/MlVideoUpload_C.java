/*
 * Metadata sent with an upload. It names the multipart parts for the zip and the screenshot, and
 * adds a name, a tag list, a private flag, a length and a uuid.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlVideoUpload_C extends TKNwModel.Request {
    // name of the multipart part holding the lecture zip
    private String weike;
    // name of the multipart part holding the screenshot
    private String screenshot;
    private String name;
    private ArrayList<TKNwModel.Tag> tags;
    /**
     * The JSON key is the field name isPrivate, not the setter's name.
     */
    private boolean isPrivate;
    // ms
    private long length;
    /**
     * Supplied by the caller; nothing here generates it.
     */
    private String uuid;

    public void setWeike(String weike) {
        this.weike = weike;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(ArrayList<TKNwModel.Tag> tags) {
        this.tags = tags;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
