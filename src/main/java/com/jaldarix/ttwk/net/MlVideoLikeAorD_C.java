/*
 * Request body holding the id of one video, set through setVideoId.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoLikeAorD_C extends TKNwModel.Request {
    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
