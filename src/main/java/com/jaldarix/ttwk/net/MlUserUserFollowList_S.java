/*
 * Response subtype carrying a list of TKNwModel.UserShort, exposed through a single getter.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;

public final class MlUserUserFollowList_S extends TKNwModel.Response {
    private ArrayList<TKNwModel.UserShort> list;

    public ArrayList<TKNwModel.UserShort> getList() {
        return list;
    }
}
