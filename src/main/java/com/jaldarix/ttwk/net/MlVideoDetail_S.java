/*
 * Response subtype holding one TKNwModel.Video behind a getter.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoDetail_S extends TKNwModel.Response {
    private TKNwModel.Video video;

    public TKNwModel.Video getVideo() {
        return video;
    }
}
