/*
 * Same shape as MlUserUserGet_S: one TKNwModel.User behind a getter.
 */
package com.jaldarix.ttwk.net;

public class MlUserUserSet_S extends TKNwModel.Response {
    private TKNwModel.User user;

    public TKNwModel.User getUser() {
        return user;
    }
}
