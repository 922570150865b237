/*
 * Request body with a name, a school, an avatar string and a list of TKNwModel.Tag. Each setter
 * stores its argument as given, the list by reference, and unset fields stay null.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlUserUserSet_C extends TKNwModel.Request {
    private String name;
    private String school;
    private String avatar;
    private ArrayList<TKNwModel.Tag> followTags;

    public void setName(String name) {
        this.name = name;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFollowTags(ArrayList<TKNwModel.Tag> followTags) {
        this.followTags = followTags;
    }
}
