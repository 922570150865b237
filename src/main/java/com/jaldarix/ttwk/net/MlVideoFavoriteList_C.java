/*
 * Final Request subtype adding no members to TKNwModel.Request.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoFavoriteList_C extends TKNwModel.Request {
}
