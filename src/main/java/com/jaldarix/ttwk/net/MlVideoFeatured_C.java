/*
 * Request body with no fields of its own, only the inherited tk_headers.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoFeatured_C extends TKNwModel.Request {
}
