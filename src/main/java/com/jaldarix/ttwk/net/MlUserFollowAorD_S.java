/*
 * Response subtype carrying an int followCount with both getter and setter; it starts at 0.
 */
package com.jaldarix.ttwk.net;

public final class MlUserFollowAorD_S extends TKNwModel.Response {
    private int followCount;

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

}
