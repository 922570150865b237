/*
 * Response subtype that adds no fields or methods to TKNwModel.Response.
 */
package com.jaldarix.ttwk.net;

public final class MlResDel_S extends TKNwModel.Response {
}
