/*
 * Read-only response with a numeric cmd, a version string, a description and a url, plus the
 * inherited tk_error.
 */
package com.jaldarix.ttwk.net;

public final class MlSystemUpdateCheck_S extends TKNwModel.Response {
    private int cmd;
    private String ver;
    private String desc;
    private String url;

    public int getCmd() {
        return cmd;
    }

    public String getVer() {
        return ver;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
