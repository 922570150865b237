/*
 * Non-final Response subtype holding one TKNwModel.User behind a getter.
 */
package com.jaldarix.ttwk.net;

public class MlUserUserGet_S extends TKNwModel.Response {
    private TKNwModel.User user;

    public TKNwModel.User getUser() {
        return user;
    }
}
