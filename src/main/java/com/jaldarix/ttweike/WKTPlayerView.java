/*
 * Plays a package whose audio location is supplied by a native context, and keeps that context's
 * content in step with the audio position. init() opens the native context from a URL, builds a
 * MediaPlayer and prepares it asynchronously; play() starts audio plus a 50 ms timer whose ticks
 * travel through a Handler to eventPlayerTimeUpdate(), which pushes the position into native code
 * and reports it to the listener. Seeking must run as seekStart(), any number of seekTo() calls,
 * then seekEnd(). stop() releases the player but keeps the native context, so init() can be called
 * again; every child view fills this view.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.jaldarix.ttweike.core.WKCError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class WKTPlayerView extends ViewGroup {
    /**
     * Codes for audio failures; getCodeMsg() returns null, so without an explicit message these
     * errors fall back to WKTError's default text.
     */
    public static class Error extends WKTError {
        public Error(int code) {
            super(code);
        }

        public Error(int code, String msg) {
            super(code, msg);
        }

        public static final int C_NoAudio = 1;
        public static final int C_LoadAudioFail = 2;
        public static final int C_PlayAudioError = 3;

        @Override
        protected String getCodeMsg(int code) {
            return null;
        }
    }

    public interface Event{
        void onPlay(WKTPlayerView sender);

        void onPause(WKTPlayerView sender);

        void onSeekTo(WKTPlayerView sender, int currentTime, int duration);

        //process events
        void onCanPlay(WKTPlayerView sender);

        void onEnded(WKTPlayerView sender);

        void onError(WKTPlayerView sender, WKTError error);

        void onTimeUpdate(WKTPlayerView sender, int currentTime, int duration);
    }

    /**
     * Native context handle, 0 until first created; init() creates it once and reuses it, and it
     * is only destroyed in finalize().
     */
    private long mNativeContext;

    private Timer mUpdateTimer;
    private TimerTask mUpdateTimerTask;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so timer
     * ticks are handled there instead of on the Timer thread.
     */
    private final Handler mUpdateTimerHandler = new EventHandler(this);

    /**
     * Set when playback completes so the next play() restarts from 0; any seekTo() clears it.
     */
    private boolean mSeekStartAtPlay = false;

    /**
     * mSeekState gates seekTo(); mPlayStateTemp remembers at seekStart() whether audio was playing
     * so seekEnd() can resume it.
     */
    private boolean mSeekState;
    private boolean mPlayStateTemp;

    private MediaPlayer mAudioPlayer;

    private Event mEventListener;

    public WKTPlayerView(Context context) {
        super(context);
    }

    private WKTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private WKTPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).layout(0,0,r-l,b-t);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns null on success and also when a player already exists (nothing is done then);
     * otherwise returns the error. With a null dir the url must be a local directory and the audio
     * path comes from native code; otherwise native code builds the audio URL from dir.
     */
    public WKTError init(String url, String dir){
        if(mAudioPlayer != null){
            return null;
        }

        if(mNativeContext == 0){
            mNativeContext = nativeCreateContext();
        }

        // A nonzero native result is returned as a WKCError carrying that code, before any player
        // is created.
        int res = nativeInitContext(mNativeContext,url);
        if(res != 0){
            return new WKCError(res);
        }

        String audioURL = null;
        if(dir == null){
            File dirFile = new File(url);
            if(!dirFile.isDirectory()){
                return new Error(Error.C_NoAudio);
            }
            audioURL = nativeGetAudioPath(mNativeContext);
        }else{
            audioURL = nativeGetAudioURL(mNativeContext,dir);
        }

        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(audioURL);
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation finishes later; readiness reaches the listener as onCanPlay through the
            // prepared listener set below.
            mAudioPlayer.prepareAsync();

            mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    eventPlayerOnPrepared();
                }
            });

            mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    eventPlayerOnError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    eventPlayerOnCompletion();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The partly built player is released and the field cleared, so a later init() can try
            // again.
            mAudioPlayer.release();
            mAudioPlayer = null;
            return new Error(Error.C_LoadAudioFail);
        }

        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeDestroyContext(mNativeContext);
    }

    public void setEventListener(Event eventListener) {
        this.mEventListener = eventListener;
    }

    /**
     * Does nothing without a player or when already playing; after a completion it first rewinds
     * to 0, then starts audio, notifies and starts the tick timer.
     */
    public void play(){
        if(mAudioPlayer == null){
            return;
        }
        if(mAudioPlayer.isPlaying() == true){
            return;
        } else {
            if(mSeekStartAtPlay){
                mSeekStartAtPlay = false;
                mAudioPlayer.seekTo(0);
            }
            mAudioPlayer.start();

            if(mEventListener != null){
                mEventListener.onPlay(this);
            }

            startUpdateTimer();
        }
    }

    public void pause(){
        if(mAudioPlayer == null){
            return;
        }
        // Only an actual pause fires onPause and stops the ticks.
        if(mAudioPlayer.isPlaying() == true){
            mAudioPlayer.pause();
            if(mEventListener != null){
                mEventListener.onPause(this);
            }
            stopUpdateTimer();
        }else{
            return;
        }
    }

    public void stop(){
        if(mAudioPlayer == null){
            return;
        }
        // Ticks stop before the player is released so no tick reads a released player.
        stopUpdateTimer();
        mAudioPlayer.stop();
        mAudioPlayer.reset();
        mAudioPlayer.release();
        mAudioPlayer = null;
    }

    public boolean isPlaying(){
        if(mAudioPlayer != null){
            return mAudioPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Pausing here also stops the ticks, so only seekTo() drives the native time while seeking.
     */
    public void seekStart(){
        mSeekState = true;
        mPlayStateTemp = isPlaying();
        pause();
    }

    public void seekTo(int time){
        if(mSeekState == false){
            return;
        }

        mSeekStartAtPlay = false;

        if(mAudioPlayer == null){
            return;
        }

        // Clamps into 0 to duration-1, e.g. with duration 60000 a request of 70000 becomes 59999
        // and -5 becomes 0.
        if( time < 0){
            time = 0;
        }else if( time >= mAudioPlayer.getDuration()){
            time = mAudioPlayer.getDuration()-1;
        }

        mAudioPlayer.seekTo(time);

        // The native content is updated at once, so it follows the seek even while audio is
        // paused.
        update(time);

        if(mEventListener != null){
            mEventListener.onSeekTo(this,time,mAudioPlayer.getDuration());
        }
    }

    public void seekEnd(){
        if(mPlayStateTemp){
            play();
        }
        mSeekState = false;
    }

    public int currentTime(){
        if(mAudioPlayer == null){
            return 0;
        }
        return mAudioPlayer.getCurrentPosition();
    }

    public int timeDuration(){
        if(mAudioPlayer == null){
            return 0;
        }
        return mAudioPlayer.getDuration();
    }

    /**
     * Task and timer are built lazily; the daemon timer fires first after 50 ms and then every 50
     * ms, about 20 ticks a second, each posting message 1 to the handler.
     */
    private void startUpdateTimer(){
        if(mUpdateTimerTask == null){
            mUpdateTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    mUpdateTimerHandler.sendMessage(msg);
                }
            };
        }

        // The null check keeps the same task from being scheduled twice, which a TimerTask does
        // not allow.
        if(mUpdateTimer == null){
            mUpdateTimer = new Timer(true);
            mUpdateTimer.schedule(mUpdateTimerTask,50,50);
        }
    }

    /**
     * Both are cancelled and cleared because a cancelled Timer or TimerTask cannot be scheduled
     * again, so the next start builds new ones.
     */
    private void  stopUpdateTimer(){
        if(mUpdateTimer != null){
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
        if(mUpdateTimerTask != null){
            mUpdateTimerTask.cancel();
            mUpdateTimerTask = null;
        }
    }

    private native long nativeCreateContext();

    private native void nativeDestroyContext(long ctx);

    private native int nativeInitContext(long ctx, String url);

    private native String nativeGetAudioURL(long ctx,String dir);

    private native String nativeGetAudioPath(long ctx);

    private native void nativeUpdate(long ctx,int curTime);

    private void update(int curTime){
        nativeUpdate(mNativeContext,curTime);
    }

    private void eventPlayerOnPrepared(){
        if(mEventListener != null){
            mEventListener.onCanPlay(this);
            // While the restart flag is set the duration is reported as the current time,
            // otherwise the real position.
            mEventListener.onTimeUpdate(this,(mSeekStartAtPlay)?mAudioPlayer.getDuration():mAudioPlayer.getCurrentPosition(),mAudioPlayer.getDuration());
        }
    }

    private void eventPlayerOnError(){
        if(mEventListener != null){
            mEventListener.onError(this,new Error(Error.C_PlayAudioError));
        }
    }

    private void eventPlayerOnCompletion(){
        // Ticks stop, the next play() is marked to rewind, and the listener gets a final time
        // equal to the duration before onEnded.
        stopUpdateTimer();
        mSeekStartAtPlay = true;

        if(mEventListener != null){
            mEventListener.onTimeUpdate(this,mAudioPlayer.getDuration(),mAudioPlayer.getDuration());
            mEventListener.onEnded(this);
        }
    }

    private void eventPlayerTimeUpdate(){
        // A tick queued before stop() arrives after the player is gone.
        if(mAudioPlayer == null){
            return;
        }
        int curTime = mAudioPlayer.getCurrentPosition();
        update(curTime);
        if(mEventListener != null){
            mEventListener.onTimeUpdate(this,curTime,mAudioPlayer.getDuration());
        }
    }

    private static class EventHandler extends Handler {
        /**
         * A weak reference keeps queued tick messages from holding the view in memory.
         */
        WeakReference<WKTPlayerView> mDelegate;

        EventHandler(WKTPlayerView delegate) {
            mDelegate = new WeakReference<WKTPlayerView>(delegate);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // The view may be collected before a queued tick arrives.
                    WKTPlayerView playerView = mDelegate.get();
                    if (playerView != null) {
                        playerView.eventPlayerTimeUpdate();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
