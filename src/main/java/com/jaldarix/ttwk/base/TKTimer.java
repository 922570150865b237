/*
 * Base for periodic callbacks with a fixed step. Construction already registers the timer with the
 * shared application, stop and finalize unregister it, and start registers it again. lastTime
 * starts at 0, and subclasses implement idle.
 */
package com.jaldarix.ttwk.base;

import com.jaldarix.ttwk.TKApplication;

public abstract class TKTimer {
    private long _lastTime;
    private long _timeStep;

    public TKTimer(long timeStep) {
        _lastTime = 0;
        _timeStep = timeStep;
        TKApplication.shared().addTimer(this);
    }

    public void start() {
        TKApplication.shared().addTimer(this);
    }

    public void stop() {
        TKApplication.shared().removeTimer(this);
    }

    @Override
    protected void finalize() throws Throwable {
        TKApplication.shared().removeTimer(this);
        super.finalize();
    }

    public long getLastTime() {
        return this._lastTime;
    }

    public void setLastTime(long lastTime) {
        this._lastTime = lastTime;
    }

    public long getTimeStep() {
        return this._timeStep;
    }

    public abstract void idle();
}
