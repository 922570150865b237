/*
 * Non-final Request subtype with no fields of its own.
 */
package com.jaldarix.ttwk.net;

public class MlUserUserFollowList_C extends TKNwModel.Request {
}
