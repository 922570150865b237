/*
 * Final Request subtype that declares nothing beyond TKNwModel.Request.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoMine_C extends TKNwModel.Request {
}
