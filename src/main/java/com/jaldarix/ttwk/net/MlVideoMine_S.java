/*
 * Response subtype holding a TKNwModel.VideoShort list behind a single getter.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlVideoMine_S extends TKNwModel.Response {
    private ArrayList<TKNwModel.VideoShort> videos;

    public ArrayList<TKNwModel.VideoShort> getVideos() {
        return videos;
    }
}
