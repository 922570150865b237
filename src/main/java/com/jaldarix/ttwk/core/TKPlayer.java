/*
 * A FrameLayout video player that plays a local file directly or first downloads a remote URL into
 * a fresh cache folder and then plays the downloaded path. show chooses the source, and
 * readyForFile builds the WKTPlayerView and routes its events into control-bar state changes.
 * Overlays (control bar, nav bar, loading, error, seek-time and replay views) are added and
 * removed as children as that state changes, and the bars hide themselves 5 seconds after the last
 * interaction. The bars call back into the player through a weak reference. Fullscreen moves this
 * view into the activity's decor view and later restores it; hide stops playback and deletes the
 * download folder.
 */
package com.jaldarix.ttwk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldarix.engine.DensityUtil;
import com.jaldarix.engine.FileUtils;
import com.jaldarix.engine.ImageUtil;
import com.jaldarix.ttweike.WKTError;
import com.jaldarix.ttweike.WKTHelper;
import com.jaldarix.ttweike.WKTPlayerView;
import com.jaldarix.ttweike.core.WKCError;
import com.jaldarix.ttwk.R;
import com.jaldarix.ttwk.base.TKError;
import com.jaldarix.ttwk.base.TKReporter;
import com.jaldarix.ttwk.engine.QRCodeUtil;
import com.jaldarix.ttwk.net.TKNetwork;
import com.jaldarix.ttwk.net.TKNwModel;
import com.jaldarix.ttwk.ui.BaseActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class TKPlayer extends FrameLayout {
    /**
     * Every constructor creates this handler together with _uiHandler; the no-argument Handler
     * binds to the Looper of the thread that builds the view.
     */
    private Handler ThreadHandler;
    
    /**
     * Set only by the Video constructor. A non-null value turns on the replay overlay when
     * playback ends and supplies the id, name and share URL for the share card.
     */
    private TKNwModel.Video _videoInfo;
    /**
     * Posts the delayed runnable that hides the bars; resetUITimer and cancelUITimer manage it.
     */
    private Handler _uiHandler;
    private ErrorView _errorView;
    private TimeView _timeView;
    /**
     * Non-null while the replay overlay is shown; onTouchEvent ignores every touch during that
     * time.
     */
    private View _replayView;

    /**
     * The three private view-style constructors only create the handlers and never call init, so
     * they leave the bars unbuilt; the two public constructors build a working player.
     */
    private TKPlayer(@NonNull Context context) {
        super(context);
        ThreadHandler = new Handler();
        _uiHandler = new Handler();
    }

    private TKPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ThreadHandler = new Handler();
        _uiHandler = new Handler();
    }

    private TKPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ThreadHandler = new Handler();
        _uiHandler = new Handler();
    }

    /**
     * Remote source: show sees _filePath as null and downloads this play URL before playing.
     */
    public TKPlayer(Context context, TKNwModel.Video video) {
        super(context);

        ThreadHandler = new Handler();
        _uiHandler = new Handler();

        _videoInfo = video;
        _fileURL = video.getPlayUrl();

        init(context);
    }

    /**
     * Local source: show passes this path straight to readyForFile, with no download.
     */
    public TKPlayer(Context context, String filePath) {
        super(context);

        ThreadHandler = new Handler();
        _uiHandler = new Handler();

        _filePath = filePath;

        init(context);
    }

    /**
     * Top bar. Its back button appears only in fullscreen and returns the player to its embedded
     * place.
     */
    private class NavBar extends FrameLayoutBase {
        private ImageButton _backBtn;

        public NavBar(Context context, TKPlayer delegate) {
            super(context, delegate);
            inflate(context, R.layout.tkplayer_nav_bar, this);

            _backBtn = findViewById(R.id.backBTN);
            _backBtn.setClickable(true);
            _backBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().eventNBClickFullBack();
                }
            });
        }

        public void setFullscreenMode(boolean fullscreen) {
            _backBtn.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        }
    }

    private NavBar _navBar;

    /**
     * Bottom bar with the play/pause button, time text, seek bar and fullscreen button. Each input
     * is forwarded to the owning player through getDelegate.
     */
    private class ControlBar extends FrameLayoutBase {
        private ImageButton _playBtn;
        private TextView _timeTV;
        private SeekBar _timeSB;
        private ImageButton _fullBtn;

        public ControlBar(Context context, TKPlayer delegate) {
            super(context, delegate);
            inflate(context, R.layout.tkplayer_control_bar, this);

            _playBtn = findViewById(R.id.playBTN);
            _timeTV = findViewById(R.id.timeTV);
            _timeSB = findViewById(R.id.timeSB);
            _fullBtn = findViewById(R.id.fullBTN);

            _playBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().eventCBClickPlayOrPause();
                }
            });
            // The play icon shows first because nothing plays until the player reports onPlay.
            setPlayState(true);

            // Only user drags reach eventCBSeekTo; progress set in code by setTime and setSeek
            // does not.
            _timeSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) getDelegate().eventCBSeekTo(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    getDelegate().eventCBSeekStart();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    getDelegate().eventCBSeekEnd();
                }
            });

            _fullBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().eventCBClickFull();
                }
            });
        }

        /**
         * true shows the play icon (paused or ended); false shows the pause icon while playing.
         */
        public void setPlayState(boolean showPlay) {
            if (showPlay) {
                _playBtn.setImageResource(R.drawable.tkr_player_btn_play);
            } else {
                _playBtn.setImageResource(R.drawable.tkr_player_btn_pause);
            }
        }

        /**
         * Seek bar units are milliseconds: max is the duration and progress is the position, so a
         * user drag sends a millisecond value to eventCBSeekTo.
         */
        public void setTime(int currentTime, int totalTime) {
            _timeSB.setMax(totalTime);
            _timeSB.setProgress(currentTime);
            updateTimeDisplay(currentTime, totalTime);
        }

        /**
         * Keeps the existing max, so only the position and text move during a seek.
         */
        public void setSeek(int currentTime) {
            _timeSB.setProgress(currentTime);
            updateTimeDisplay(currentTime, _timeSB.getMax());
        }

        /**
         * In fullscreen the button is hidden, and NavBar's back button is the way out instead.
         */
        public void setFullscreenMode(boolean fullscreen) {
            _fullBtn.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }

        /**
         * Rounds milliseconds to the nearest second, then splits the result into minutes and
         * seconds. Example: 125400 ms becomes 125 s and shows "2:05"; 3599600 ms becomes 3600 s
         * and shows "60:00", because minutes never roll over into hours.
         */
        private void updateTimeDisplay(int currentTime, int totalTime) {
            int ct = Math.round(currentTime / 1000f);
            int tt = Math.round(totalTime / 1000f);
            _timeTV.setText(String.format(Locale.getDefault(),
                    "%d:%02d/%d:%02d",
                    ct / 60, ct % 60, tt / 60, tt % 60));
        }
    }

    private ControlBar _controlBar;
    private LoadingView _loadingView;

    /**
     * The four _fsLast fields hold the parent, layout params, child index and orientation from
     * before fullscreen; a non-null _fsLastParent is what marks fullscreen.
     */
    private ViewGroup.LayoutParams _fsLastLP;
    private int _fsLastIdx;
    private ViewGroup _fsLastParent;
    private int _fsLastOrientation;

    private WKTPlayerView _playView;
    /**
     * Remote play URL from the Video constructor.
     */
    private String _fileURL;
    /**
     * Passed to WKTPlayerView.init as its second argument; it is set to the source URL only after
     * a download succeeds.
     */
    private String _audioURL;
    /**
     * Non-null only while a download runs, so hide knows what to cancel.
     */
    private String _fileURLTemp;
    private String _filePath;
    /**
     * The UUID download folder; hide deletes it.
     */
    private String _fileDir;

    /**
     * Drag state: 0 means idle or not in the drag zone, 1 means finger down in the zone but not
     * yet moved 5dp, and 2 means a horizontal seek drag is in progress.
     */
    private float _touchStatus = 0f;
    /**
     * Holds the x position of the finger at ACTION_DOWN, in dp.
     */
    private float _touchDownX = -1f;
    /**
     * Playback position in ms when the drag started; each drag offset is added to it.
     */
    private int _touchStartPlayTime;

    /**
     * Used once, in onCanPlay. pause clears it so a load that is still running does not start
     * playing.
     */
    private boolean _autoPlay;

    /**
     * The bars are added first; the video view is later inserted at index 0 so it sits beneath
     * them. The control bar stays disabled until onCanPlay, and that flag gates every gesture in
     * onTouchEvent.
     */
    private void init(@NonNull Context context) {
        this.setBackgroundColor(Color.BLACK);

        _controlBar = new ControlBar(context, this);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        this.addView(_controlBar, lp);
        _controlBar.setEnabled(false);

        _navBar = new NavBar(context, this);
        lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        this.addView(_navBar, lp);
        _navBar.setEnabled(false);

        showUI(false);
    }

    /**
     * A local path wins over a URL, and with neither set nothing happens. The error view's retry
     * button also calls this with autoPlay true; a URL source downloads again into a new folder
     * each time.
     */
    public void show(boolean autoPlay) {
        _autoPlay = autoPlay;

        if (null != _filePath) {
            readyForFile(_filePath);
        } else if (null != _fileURL) {
            readyForURL(_fileURL);
        }
    }

    /**
     * Cancels any download still running. The listener is cleared before stop, so no event raised
     * while stopping is handled here. The stopped player is dropped, so a later show builds a new
     * one, and the downloaded folder is deleted.
     */
    public void hide() {
        // Clearing the URL means a download already cancelled is not cancelled twice.
        if (null != _fileURLTemp) {
            TKNetwork.cancel(_fileURLTemp);
            _fileURLTemp = null;
        }

        ThreadHandler.removeCallbacks(null);

        if (null != _playView) {
            _playView.setEventListener(null);
            _playView.stop();
            removeView(_playView);
            _playView = null;
            _controlBar.setEnabled(false);
            // showUI(false) also cancels any pending auto-hide.
            showUI(false);
        }
        if (null != _fileDir) {
            // Deletion comes only after the player that reads these files has been stopped and
            // removed.
            FileUtils.deleteDir(_fileDir);
            _fileDir = null;
        }
    }

    /**
     * Also stops a preparation still in progress from auto-playing when onCanPlay arrives.
     */
    public void pause() {
        _autoPlay = false;

        if (null != _playView) _playView.pause();
    }

    /**
     * Fullscreen is tracked only through the saved parent, which is set on entering and cleared on
     * leaving.
     */
    public boolean isFullscreen() {
        return null != _fsLastParent;
    }

    /**
     * Does nothing when a player already exists. On success, the video view is added, event
     * handling is wired, and the bars become tappable; when init returns an error, an error
     * message without retry is shown instead.
     */
    private void readyForFile(String filePath) {
        if (null == _playView) {
            _playView = new WKTPlayerView(getContext());
            WKTError err = _playView.init(filePath, _audioURL);
            if (null == err) {
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                // Index 0 keeps the video beneath the bars and every overlay added later.
                this.addView(_playView, 0, lp);
                _playView.setEventListener(new WKTPlayerView.Event() {
                    @Override
                    public void onCanPlay(WKTPlayerView sender) {
                        // The flag is cleared before toggling, so one show request auto-plays at
                        // most once; the toggle calls play because nothing is playing yet.
                        if (_autoPlay) {
                            _autoPlay = false;
                            eventCBClickPlayOrPause();
                        }
                        setUIStateCanPlay();
                    }

                    @Override
                    public void onEnded(WKTPlayerView sender) {
                        setUIStatePlay(true);
                        // The play icon is set first, then the replay overlay appears for remote
                        // videos.
                        eventPlayerOnEnd();
                    }

                    @Override
                    public void onError(WKTPlayerView sender, WKTError err) {
                        setUIStateError();
                    }

                    @Override
                    public void onPause(WKTPlayerView sender) {
                        setUIStatePlay(true);
                    }

                    @Override
                    public void onPlay(WKTPlayerView sender) {
                        setUIStatePlay(false);
                    }

                    @Override
                    public void onTimeUpdate(WKTPlayerView sender, int playTime, int durTime) {
                        setUIStateTime(playTime, durTime);
                    }

                    @Override
                    public void onSeekTo(WKTPlayerView sender, int toTime, int playTime) {
                        setUIStateSeek(toTime, playTime);
                    }
                });
                // Preparation succeeded, so the error and loading overlays go away; showing the
                // bars starts the 5-second hide timer.
                showReadyError(false);
                showLoading(false);
                showUI(true);

                this.setClickable(true);
                // A tap anywhere on the player toggles the bars. A touch that does not become a
                // drag in onTouchEvent ends in performClick, which reaches this listener.
                this.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUI(!isUIShow());
                    }
                });

                _controlBar.setClickable(true);
                // Taps on the bars themselves only restart the hide timer, so the bars stay up.
                _controlBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetUITimer();
                    }
                });

                _navBar.setClickable(true);
                _navBar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetUITimer();
                    }
                });
            } else {
                // An unsupported encoding gets its own title; any other init error uses the
                // generic title through showError(0). Neither offers retry.
                if (err instanceof WKCError && ((WKCError) err).isPlayerEncodeNoSupport()) {
                    showError(R.string.player_error_title_encode_not_support);

                    showLoading(false);
                } else {
                    showError(0);

                    showLoading(false);
                }
            }
        }
    }

    /**
     * Every call downloads into a new UUID-named folder under the cache dir, so repeated downloads
     * never share a path. A failed download's folder is deleted at once, the played one by hide.
     */
    private void readyForURL(final String url) {
        // The loading overlay starts at 0% and any earlier preparation error is cleared before the
        // download begins.
        showLoading(true);
        setLoadingRate(0f);

        showReadyError(false);

        final String toPath;
        // Produces a path like "<cacheDir>/<random UUID>", a folder that no earlier call has used.
        final String dir = getContext().getCacheDir().getAbsolutePath() + "/" + UUID.randomUUID().toString();
        File file = new File(dir);
        // If the folder cannot be created, a retryable preparation error is shown and no download
        // starts.
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                showLoading(false);
                showReadyError(true);
                return;
            }
        }
        // deleteOnExit only removes the folder at normal VM exit and only if it is empty, so the
        // explicit deletes remain the real cleanup.
        file.deleteOnExit();
        _fileDir = dir;

        _fileURLTemp = url;
        // The same helper maps both the remote URL and the local folder; toPath is what later goes
        // to readyForFile.
        toPath = WKTHelper.pathOfPrepare(dir);
        TKNetwork.download(_fileURLTemp,
                WKTHelper.pathOfPrepare(url),
                toPath,
                new TKNetwork.DownloadListener() {
                    @Override
                    public void onProgress(long bytesHaveWrite, long bytesTotalWrite) {
                        // The rate runs from 0 to 1 and stays 0 when the total is unknown (≤ 0),
                        // which avoids dividing by zero. Example: 512 of 2048 bytes gives 0.25,
                        // shown as "25%".
                        float rate = 0f;
                        if (bytesTotalWrite > 0) {
                            rate = (float) bytesHaveWrite / bytesTotalWrite;
                        }
                        setLoadingRate(rate);
                    }

                    @Override
                    public void onProgressDoneInWorkThread(TKNetwork.Error[] errs) {
                    }

                    @Override
                    public void onCompletion(TKError err) {
                        // Cleared first, so a later hide does not try to cancel a finished
                        // download.
                        _fileURLTemp = null;

                        if (null == err) {
                            showLoading(false);
                            // _audioURL must be set before readyForFile, which passes it to init
                            // along with the downloaded path.
                            _audioURL = url;
                            readyForFile(toPath);
                        } else {
                            // A failed folder is removed right away. Retry from the error view
                            // calls show, which downloads into a new folder.
                            FileUtils.deleteDir(dir);
                            showLoading(false);
                            showReadyError(true);
                        }
                    }
                });
    }

    /**
     * Runs a horizontal drag-to-seek gesture once the player can play. Coordinates are converted
     * to dp so that the 10dp margins, the 30dp bottom strip and the 5dp drag threshold do not
     * depend on screen density.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the replay overlay's buttons.
        if (null != _replayView) return false;

        if (_controlBar.isEnabled()) {
            float w = DensityUtil.px2dip(getContext(), getWidth());
            float x = DensityUtil.px2dip(getContext(), (int) event.getX());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float h = DensityUtil.px2dip(getContext(), getHeight());
                    float y = DensityUtil.px2dip(getContext(), (int) event.getY());

                    // Example: on a 640×360 dp view a drag may start only where x is in [10, 630)
                    // and y is in [10, 330]; touches elsewhere set status 0 and can only become
                    // clicks.
                    if (x >= 10 && x < w - 10 &&
                            y >= 10 && y <= h - 30) {
                        _touchStatus = 1f;
                        _touchDownX = x;
                    } else {
                        _touchStatus = 0f;
                    }
                    // DOWN is consumed so the view keeps receiving the MOVE and UP events that
                    // follow.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (_touchStatus == 1f) {
                        // The 5dp threshold separates a tap from a drag. Once it is crossed,
                        // seeking starts from the current position, which is recorded as the base.
                        if (Math.abs(x - _touchDownX) >= 5) {
                            _touchStatus = 2f;
                            eventCBSeekStart();
                            _touchStartPlayTime = _playView.currentTime();
                        }
                    } else if (_touchStatus == 2f) {
                        // 5dp of horizontal drag seeks one second, rounded to whole seconds
                        float toTime = (x - _touchDownX) * 1000 / 5;
                        // Example: a 23dp drag right gives 4600, 4.6 s rounds to 5, and the target
                        // is start + 5000 ms; a 12dp drag left gives -2400, rounding to -2000 ms.
                        eventCBSeekTo(_touchStartPlayTime + (int) (Math.round(toTime / 1000) * 1000f));
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    if (_touchStatus == 2f) {
                        _touchStatus = 0f;
                        eventCBSeekEnd();
                    }
                    // A cancelled drag still ends the seek so the player and the time overlay are
                    // restored; the event then goes to default handling.
                    break;

                case MotionEvent.ACTION_UP:
                    if (_touchStatus == 2f) {
                        _touchStatus = 0f;
                        eventCBSeekEnd();
                    } else {
                        // A touch that never became a drag (status 0 or 1) counts as a click and
                        // toggles the bars.
                        performClick();
                    }
                    return true;

                default:
                    break;
            }
        }

        // Until the control bar is enabled, touches get the default FrameLayout handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Keeps a 16:9 shape when only one side is exact. Example: exact width 1080 gives height
     * (int)(607.5 + 0.5) = 608; exact height 360 gives width 640. With both sides exact, or
     * neither, the given sizes are forced to EXACTLY. super.onMeasure then measures the children
     * with these specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);
        if (wm == MeasureSpec.EXACTLY && hm == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        } else if (wm == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((float) w * 9 / 16 + 0.5f),
                    MeasureSpec.EXACTLY);
        } else if (hm == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((double) h * 16 / 9 + 0.5f),
                    MeasureSpec.EXACTLY);
        } else {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Centered overlay that shows download progress as a bar and as a percentage.
     */
    private class LoadingView extends FrameLayout {
        private ProgressBar _valuePB;
        private TextView _valueTV;

        public LoadingView(@NonNull Context context) {
            super(context);
            init(context);
        }

        public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            inflate(context, R.layout.tkplayer_loading_view, this);
            _valuePB = findViewById(R.id.valuePB);
            _valueTV = findViewById(R.id.valueTV);
        }

        /**
         * Clamps the rate to [0, 1] first. Example: 0.256 with a bar max of 100 gives progress
         * Math.round(25.6) = 26, and the text reads "26%".
         */
        public void setValue(float rate) {
            if (rate < 0) rate = 0;
            else if (rate > 1) rate = 1;
            _valuePB.setProgress(Math.round(_valuePB.getMax() * rate));
            _valueTV.setText(String.format(Locale.getDefault(), "%.0f%%", rate * 100));
        }
    }

    /**
     * Created on demand; a second show only brings it to the front. Hiding removes it and drops
     * the reference, so the next show starts from a fresh view.
     */
    private void showLoading(boolean bShow) {
        if (bShow) {
            if (null == _loadingView) {
                _loadingView = new LoadingView(getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                addView(_loadingView, lp);
            } else {
                _loadingView.bringToFront();
            }
        } else {
            if (null != _loadingView) {
                removeView(_loadingView);
                _loadingView = null;
            }
        }
    }

    /**
     * Progress is ignored while no loading view is shown.
     */
    private void setLoadingRate(float rate) {
        if (null != _loadingView) _loadingView.setValue(rate);
    }

    /**
     * Centered message with an optional retry button; retry calls show(true), which restarts
     * preparation and auto-plays.
     */
    private class ErrorView extends FrameLayoutBase {
        private TextView _titleView;
        private Button _retryBtn;

        public ErrorView(@NonNull Context context, TKPlayer delegate) {
            super(context, delegate);
            inflate(context, R.layout.tkplayer_error_view, this);

            _titleView = findViewById(R.id.titleTV);
            _retryBtn = findViewById(R.id.retryBTN);
            _retryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate().show(true);
                }
            });
        }

        public void setTitle(int resId) {
            _titleView.setText(resId);
        }

        public void setCanRetry(boolean canRetry) {
            _retryBtn.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used for preparation failures (folder or download) and always offers retry. The false branch
     * here is the only place that removes the error view; showError never removes it.
     */
    private void showReadyError(boolean bShow) {
        if (bShow) {
            if (null == _errorView) {
                _errorView = new ErrorView(getContext(), this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                addView(_errorView, lp);
            } else {
                _errorView.bringToFront();
            }

            _errorView.setTitle(R.string.player_error_prepare_title);
            _errorView.setCanRetry(true);
        } else {
            if (null != _errorView) {
                removeView(_errorView);
                _errorView = null;
            }
        }
    }

    /**
     * Used for player errors and never offers retry; 0 selects the generic title. The view is
     * reused if one already exists.
     */
    private void showError(int titleResId) {
        if (null == _errorView) {
            _errorView = new ErrorView(getContext(), this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            addView(_errorView, lp);
        } else {
            _errorView.bringToFront();
        }

        if (0 == titleResId) _errorView.setTitle(R.string.player_error_title);
        else _errorView.setTitle(titleResId);
        _errorView.setCanRetry(false);
    }

    /**
     * Holds the pending auto-hide runnable, or null when none is scheduled.
     */
    private Runnable _uiDelayRunner;

    /**
     * The control bar's visibility alone decides whether the UI counts as shown; showUI always
     * toggles the nav bar along with it.
     */
    private boolean isUIShow() {
        return _controlBar.getVisibility() == View.VISIBLE;
    }

    /**
     * In fullscreen this also shows or hides the system status bar. Showing restarts the 5-second
     * timer and hiding cancels it, so a hidden UI never has a pending hide.
     */
    private void showUI(boolean show) {
        if (show) {
            _controlBar.setVisibility(View.VISIBLE);
            _navBar.setVisibility(View.VISIBLE);

            if (isFullscreen()) {
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            resetUITimer();
        } else {
            _controlBar.setVisibility(View.INVISIBLE);
            _navBar.setVisibility(View.INVISIBLE);

            if (isFullscreen()) {
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            cancelUITimer();
        }
    }

    /**
     * Cancelling first keeps at most one hide runnable pending, so the bars hide 5000 ms after the
     * most recent call.
     */
    private void resetUITimer() {
        cancelUITimer();

        _uiDelayRunner = new Runnable() {
            @Override
            public void run() {
                showUI(false);
            }
        };
        _uiHandler.postDelayed(_uiDelayRunner, 5000);
    }

    private void cancelUITimer() {
        if (_uiDelayRunner != null) {
            _uiHandler.removeCallbacks(_uiDelayRunner);
            _uiDelayRunner = null;
        }
    }

    /**
     * Centered overlay shown during a seek, using the same rounded m:ss format as the control bar.
     */
    private class TimeView extends FrameLayout {
        private TextView _valueTV;

        public TimeView(@NonNull Context context) {
            super(context);
            inflate(context, R.layout.tkplayer_time_view, this);
            _valueTV = findViewById(R.id.valueTV);
        }

        public void setTime(int currentTime, int totalTime) {
            int ct = Math.round(currentTime / 1000f);
            int tt = Math.round(totalTime / 1000f);
            _valueTV.setText(String.format(Locale.getDefault(),
                    "%d:%02d/%d:%02d",
                    ct / 60, ct % 60, tt / 60, tt % 60));
        }
    }

    /**
     * Uses the same create, bring-to-front and remove lifecycle as the loading view.
     */
    private void showTimeView(boolean show) {
        if (show) {
            if (null == _timeView) {
                _timeView = new TimeView(getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                addView(_timeView, lp);
            } else {
                _timeView.bringToFront();
            }
        } else {
            if (null != _timeView) {
                removeView(_timeView);
                _timeView = null;
            }
        }
    }

    private void setTimeViewValue(int currentTime, int totalTime) {
        if (null != _timeView) _timeView.setTime(currentTime, totalTime);
    }

    /**
     * The view is inflated without a root and then added full-size, covering the player. While it
     * exists, onTouchEvent ignores touches; its two buttons start a replay or share a card.
     */
    private void showReplayView(boolean show) {
        if (show) {
            if (null == _replayView) {
                _replayView = inflate(getContext(), R.layout.tkplayer_replay_view, null);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                addView(_replayView, lp);

                Button btn = _replayView.findViewById(R.id.btn_replay);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventClickReplay();
                    }
                });

                btn = _replayView.findViewById(R.id.btn_card_sns);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventClickCardSNS();
                    }
                });
            }
        } else {
            if (null != _replayView) {
                removeView(_replayView);
                _replayView = null;
            }
        }
    }

    /**
     * Enabling the control bar is also what turns on the drag gesture in onTouchEvent.
     */
    private void setUIStateCanPlay() {
        _controlBar.setEnabled(true);
    }

    private void setUIStatePlay(boolean showPlay) {
        _controlBar.setPlayState(showPlay);
    }

    private void setUIStateTime(int currentTime, int totalTime) {
        _controlBar.setTime(currentTime, totalTime);
    }

    /**
     * Moves the seek bar without changing its max and updates the time overlay if it is shown.
     */
    private void setUIStateSeek(int currentTime, int totalTime) {
        _controlBar.setSeek(currentTime);
        setTimeViewValue(currentTime, totalTime);
    }

    /**
     * The bars are hidden before the error appears.
     */
    private void setUIStateError() {
        showUI(false);
        showError(0);
    }

    /**
     * Toggles according to the player's own state. The icon is changed later by onPlay or onPause,
     * not here.
     */
    private void eventCBClickPlayOrPause() {
        if (_playView.isPlaying())
            _playView.pause();
        else
            _playView.play();
        resetUITimer();
    }

    /**
     * Stops the auto-hide so the bars stay visible during the drag, and shows the time overlay
     * with the current position and duration.
     */
    private void eventCBSeekStart() {
        if (null != _playView) _playView.seekStart();

        cancelUITimer();
        showTimeView(true);
        setTimeViewValue(_playView.currentTime(), _playView.timeDuration());
    }

    /**
     * The target is in milliseconds, from either seek-bar progress or the drag gesture.
     */
    private void eventCBSeekTo(int time) {
        if (null != _playView) _playView.seekTo(time);
    }

    /**
     * The hide timer restarts and the time overlay goes away when the drag ends.
     */
    private void eventCBSeekEnd() {
        if (null != _playView) _playView.seekEnd();

        resetUITimer();
        showTimeView(false);
    }

    /**
     * Fullscreen happens only when the context is a BaseActivity whose decor view is a
     * FrameLayout; otherwise only the hide timer restarts. Parent, params, child index and
     * orientation are saved first so eventNBClickFullBack can put the view back exactly; the index
     * defaults to 0 if the view is not found.
     */
    private void eventCBClickFull() {
        if (getContext() instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) getContext();
            View dv = ba.getWindow().getDecorView();
            if (dv instanceof FrameLayout) {
                _fsLastParent = (ViewGroup) getParent();
                _fsLastLP = getLayoutParams();
                _fsLastIdx = 0;
                for (int i = 0; i < _fsLastParent.getChildCount(); i++) {
                    if (_fsLastParent.getChildAt(i) == this) {
                        _fsLastIdx = i;
                        break;
                    }
                }
                _fsLastOrientation = ba.getRequestedOrientation();

                // The view must leave its old parent before it is added to the decor view, because
                // an Android view can have only one parent.
                _fsLastParent.removeView(this);

                _controlBar.setFullscreenMode(true);
                _navBar.setFullscreenMode(true);

                // The system bar stays visible on entry; after that, showUI toggles it together
                // with the bars.
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                ((FrameLayout) dv).addView(this,
                        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));

                // Landscape in either direction, chosen by the sensor.
                ba.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // While fullscreen, the back key exits fullscreen instead of doing its normal
                // action.
                ba.setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
                    @Override
                    public void onBackPressed() {
                        eventNBClickFullBack();
                    }
                });
            }
        }
        resetUITimer();
    }

    /**
     * Reverses eventCBClickFull and needs the saved state. That state is present whenever this
     * runs, since the back button shows and the back listener is set only in fullscreen. Clearing
     * _fsLastParent makes isFullscreen return false again.
     */
    private void eventNBClickFullBack() {
        if (getContext() instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity) getContext();
            View dv = ba.getWindow().getDecorView();
            if (dv instanceof FrameLayout) {
                ba.setRequestedOrientation(_fsLastOrientation);
                ba.setOnBackPressedListener(null);

                ((FrameLayout) dv).removeView(this);
                _fsLastParent.addView(this, _fsLastIdx, _fsLastLP);
                _fsLastParent = null;
                _fsLastIdx = 0;
                _fsLastOrientation = 0;

                _controlBar.setFullscreenMode(false);
                _navBar.setFullscreenMode(false);

                setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Only remote videos get the replay overlay; local files stop with the play icon showing.
     */
    private void eventPlayerOnEnd() {
        if (_videoInfo == null) return;
        showUI(false);
        showReplayView(true);
    }

    /**
     * The overlay is removed before toggling, and the toggle calls play when the player reports
     * that it is not playing.
     */
    private void eventClickReplay() {
        showReplayView(false);
        eventCBClickPlayOrPause();
    }

    /**
     * Logs an analytics event, using empty strings for a null id or name. It then draws the video
     * name and a QR code of the share URL onto an asset image, saves the result, and opens a share
     * chooser for it.
     */
    private void eventClickCardSNS() {
        Map<String, Object> extra = new HashMap<>();
        if (_videoInfo.getVideoId() != null) {
            extra.put("v_id", _videoInfo.getVideoId());
        } else {
            extra.put("v_id", "");
        }
        if (_videoInfo.getName() != null) {
            extra.put("v_name", _videoInfo.getName());
        } else {
            extra.put("v_name", "");
        }
        TKReporter.event("tk_event_click_sns_card", extra);

        // The decoded asset is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable bitmap.
        Bitmap baseBmp = ImageUtil.loadImageFromAssetsFile("tkr_player_sns_card.png", getContext())
                                  .copy(Bitmap.Config.ARGB_8888, true);
        // The video name is formatted into the text from the string resource.
        String cardMsg = String.format(getContext().getResources().getString(R.string.player_sns_card_msg),
                _videoInfo.getName());

        Canvas canvas = new Canvas(baseBmp);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24f);
        textPaint.setAntiAlias(true);

        // The text wraps at 400 px and is drawn starting at (34, 708); save and restore undo the
        // translate.
        StaticLayout textL = new StaticLayout(cardMsg,
                textPaint,
                400,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);
        canvas.save();
        canvas.translate(34,708);
        textL.draw(canvas);
        canvas.restore();

        // The QR code is 108 px and its target rect (466,708)-(574,816) is also 108×108, so it is
        // drawn without scaling; if creating it returns null, the card has no code.
        Bitmap qrBmp = QRCodeUtil.createQRCode(_videoInfo.getShareUrl(), 108);
        if (null != qrBmp) {
            canvas.drawBitmap(qrBmp, null, new Rect(466, 708, 574, 816), null);
        }
        // The file name is fixed, so each share overwrites the previous card.
        String path = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  getContext().getCacheDir().getAbsolutePath() :
         Environment.getExternalStorageDirectory().getAbsolutePath()) + "/sns_card.png";
        ImageUtil.saveBitmapToLocal(baseBmp, path);

        File file = new File(path);
        Intent share = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri imgUri = FileProvider.getUriForFile(getContext(),
                    "com.xiaonengtech.ttwk.bj.hwzx.dl.install",
                    file);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, imgUri);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        share.setType("image/*");
        getContext().startActivity(Intent.createChooser(share, "打卡"));
    }

    /**
     * Base class for the player's inner views. Only the delegate constructor sets the weak
     * reference that getDelegate reads.
     */
    private class FrameLayoutBase extends FrameLayout {
        private WeakReference<TKPlayer> _delegate;

        private FrameLayoutBase(@NonNull Context context) {
            super(context);
        }

        private FrameLayoutBase(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        private FrameLayoutBase(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        protected FrameLayoutBase(@NonNull Context context, TKPlayer delegate) {
            super(context);
            _delegate = new WeakReference<>(delegate);
        }

        protected TKPlayer getDelegate() {
            return _delegate.get();
        }
    }

    private class ThreadRunnable implements Runnable {
        private Object _tagObject;

        public ThreadRunnable(Object tagObject) {
            _tagObject = tagObject;
        }

        protected Object getTagObject() {
            return _tagObject;
        }

        @Override
        public void run() {
        }
    }
}
