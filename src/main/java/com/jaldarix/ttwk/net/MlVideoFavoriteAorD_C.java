/*
 * Request body carrying only the id of one video.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoFavoriteAorD_C extends TKNwModel.Request {
    private String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
