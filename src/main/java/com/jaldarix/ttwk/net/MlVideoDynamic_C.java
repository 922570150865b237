/*
 * Request subtype carrying two long timestamps, each with a plain getter and setter.
 */
package com.jaldarix.ttwk.net;

public final class MlVideoDynamic_C extends TKNwModel.Request {
    // first timestamp
    private long tsFirst;
    // last timestamp
    private long tsLast;

    public long getTsFirst() {
        return tsFirst;
    }

    /**
     * No check here: any long, negative included, is stored, and nothing keeps tsFirst before
     * tsLast.
     */
    public void setTsFirst(long tsFirst) {
        this.tsFirst = tsFirst;
    }

    public long getTsLast() {
        return tsLast;
    }

    public void setTsLast(long tsLast) {
        this.tsLast = tsLast;
    }
}
