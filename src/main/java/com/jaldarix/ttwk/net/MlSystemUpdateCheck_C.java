/*
 * Non-final Request subtype that adds nothing to TKNwModel.Request.
 */
package com.jaldarix.ttwk.net;

public class MlSystemUpdateCheck_C extends TKNwModel.Request {
}
