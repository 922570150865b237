/*
 * Request subtype with no fields; it is not declared final.
 */
package com.jaldarix.ttwk.net;

public class MlUserUserGet_C extends TKNwModel.Request {
}
