/*
 * Response subtype carrying one long, noRegDuration, behind a getter; it starts at 0.
 */
package com.jaldarix.ttwk.net;

public final class MlUserDelete_S extends TKNwModel.Response {
    private long noRegDuration;

    public long getNoRegDuration() {
        return noRegDuration;
    }
}
