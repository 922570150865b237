/*
 * Response with three independent flags: liked, favorited and followed. Each has a getter and a
 * setter, so a caller can change it after parsing; all start false.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoDetailEx_S extends TKNwModel.Response {
    private boolean liked;
    private boolean favorited;
    private boolean followed;

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
