/*
 * Request body holding a single videoId and nothing else of its own.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoDetailEx_C extends TKNwModel.Request {
    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
