/*
 * Final Response subtype that adds nothing to TKNwModel.Response.
 */
package com.jaldarix.ttwk.net;

public final class MlUserSms_S extends TKNwModel.Response {
}
