/*
 * Response subtype carrying an int likeCount, starting at 0, behind a getter.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoLikeAorD_S extends TKNwModel.Response {
    private int likeCount;

    public int getLikeCount() {
        return likeCount;
    }
}
