/*
 * Response subtype combining a banner URL string, a list of TKNwModel.GroupShort and a list of
 * VideoGroup, each read through a getter.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlVideoFeatured_S extends TKNwModel.Response {
    /**
     * Static nested type pairing one TKNwModel.Tag with a list of TKNwModel.VideoShort; being
     * static, it needs no enclosing instance.
     */
    public static class VideoGroup {
        private TKNwModel.Tag tag;
        private ArrayList<TKNwModel.VideoShort> videos;

        public TKNwModel.Tag getTag() {
            return tag;
        }

        public ArrayList<TKNwModel.VideoShort> getVideos() {
            return videos;
        }
    }

    private String bannerUrl;
    private ArrayList<TKNwModel.GroupShort> groups;
    // group of video
    private ArrayList<VideoGroup> videoGroups;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public ArrayList<TKNwModel.GroupShort> getGroups() {
        return groups;
    }

    public ArrayList<VideoGroup> getVideoGroups() {
        return videoGroups;
    }
}
