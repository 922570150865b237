/*
 * Final Request subtype that adds nothing to TKNwModel.Request.
 */
package com.jaldarix.ttwk.net;

public final class MlUserDelete_C extends TKNwModel.Request {
}
