/*
 * Response subtype carrying a TKNwModel.VideoShort list, shaped like MlVideoDynamic_S and
 * MlVideoMine_S.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlVideoList_S extends TKNwModel.Response {
    private ArrayList<TKNwModel.VideoShort> videos;

    public ArrayList<TKNwModel.VideoShort> getVideos() {
        return videos;
    }
}
