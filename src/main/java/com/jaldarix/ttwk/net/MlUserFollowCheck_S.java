/*
 * Response holding one followed flag besides tk_error; a setter lets the flag change after
 * parsing.
 */
package com.jaldarix.ttwk.net;

public final class MlUserFollowCheck_S extends TKNwModel.Response {
    private boolean followed;

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
