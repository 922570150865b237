/*
 * Page player that plays the package's audio with MediaPlayer and keeps the page drawing in step
 * with its position. While playing, a daemon Timer posts message 1 every 50 ms to a Handler, which
 * reads the player position, passes it to update and reports it through the Event listener.
 * Seeking is a three-call sequence: SeekStart remembers whether audio was playing and pauses,
 * SeekTo acts only between SeekStart and SeekEnd, and SeekEnd resumes if needed. When the audio
 * ends the player is stopped and prepared again so a later play starts from 0.
 */
package com.jaldarix.ttweike;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public final class LWKUIPkePlayView extends  LWKUIPkeView {
	private MediaPlayer _player;
	public interface Event {
		void onCanPlay(LWKUIPkePlayView sender);
		void onError(LWKUIPkePlayView sender);
		void onTimeupdate(LWKUIPkePlayView sender, int currentTime, int duration);
		void onEnded(LWKUIPkePlayView sender);
		void onPlay(LWKUIPkePlayView sender);
		void onPause(LWKUIPkePlayView sender);
		void onSeekTo(LWKUIPkePlayView sender, int time);
	}
	private Event _eventListener;
	
	private Timer _updateTimer;
	private TimerTask _updateTimerTask;
	private static class EventHandler extends Handler {
		//使用弱引用避免Handler泄露. 
		WeakReference<LWKUIPkePlayView> _delegate;
		EventHandler(LWKUIPkePlayView delegate) {
			_delegate = new WeakReference<>(delegate);
		}

		public void handleMessage(Message msg) {
			// 执行业务逻辑
            switch (msg.what) {
			case 1:
				// The view may be collected before a queued tick arrives.
				LWKUIPkePlayView playView = _delegate.get();
				if (playView != null) {
					playView.eventPlayerTimeUpdate();
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	/**
	 * Created with the view, so ticks are handled on the looper of the thread that builds the
	 * view.
	 */
	private final Handler _updateTimerHandler = new EventHandler(this);
	
	public LWKUIPkePlayView(Context context) {
		super(context);
	}

	// 功能：初始化，包括初始化页面，初始化音频播放
	//pkg：播放包，被编辑的对象
	//curTime：初始时间
	public void reset(LWKPackage pkg, int curTime) {
		super.reset(pkg, curTime);

		// 使用MediaPlayer播放mp3文件
		if (pkg.getData().audioIsAAC()) {
			// AAC path when the package data says the audio is AAC, the MP3 path otherwise.
			setupPlayer(getPackage().getAACPath());
		} else {// mp3
			setupPlayer(getPackage().getMp3Path());
		}
	}

	// 功能：初始化，播放兼容压缩后的MP3
	public void reset(LWKPackage pkg, String compressMp3Path, int curTime) {
		super.reset(pkg, curTime);

		setupPlayer(compressMp3Path);
	}

	public void  play() 
	{
		if (_player != null && _player.isPlaying() == false) 
		{
			// Set once playback reached the end, so the next play restarts from 0.
			if (_seekStartAtPlay) {
				_seekStartAtPlay = false;
				_player.seekTo(0);
			}
			_player.start();
			if (_eventListener != null) {
				_eventListener.onPlay(this);
			}

			startUpdateTimer();
		}
	}

	public void pause() {
		if (_player != null) {
			if (_player.isPlaying()) {
				_player.pause();

				if (_eventListener != null) {
					_eventListener.onPause(this);
				}

				stopUpdateTimer();
			}
		}
	}

	/**
	 * _seekState marks an open seek, _playStateTemp keeps whether audio played at SeekStart, and
	 * _seekStartAtPlay marks a player prepared again after the end.
	 */
	private boolean _seekState;
	private boolean _playStateTemp;
	private boolean _seekStartAtPlay = false;

	// 功能：播放结束时执行的操作
	private void stopAtEnd() {
		if (_player != null) {
			stopUpdateTimer();

			try {
				// After stop the player must be prepared before it can start again; prepare here
				// is synchronous.
				_player.stop();
				_seekStartAtPlay = true;
				_player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 功能：停止播放
	public void  stop() {
		if (_player != null) {
			stopUpdateTimer();

			// A released player can't be reused; the next reset builds a new one through
			// setupPlayer.
			_player.stop();
			_player.release();
			_player = null;
		}
	}

	public boolean  isPlaying()
	{
		if (_player != null) 
		{
			return _player.isPlaying();
		}
		return false;
	}

	public void SeekStart() {
		_seekState = true;
		_playStateTemp = isPlaying();
		pause();
	}

	// 功能：跳转到指定时间
	// curTime：要跳转到的时间，单位毫秒
	public void  SeekTo(int curTime) 
	{
		// Calls outside SeekStart and SeekEnd are ignored; an explicit position also cancels the
		// restart from 0.
		if (_seekState) {
			_seekStartAtPlay = false;

			if (_player != null) {
				_player.seekTo(curTime);
				update(curTime);

				if (_eventListener != null) {
					_eventListener.onSeekTo(this, curTime);
				}
			}
		}
	}

	public void  SeekEnd() 
	{
		// Resumes only if audio was playing at SeekStart.
		if (_playStateTemp) {
			play();
		}
		_seekState = false;
	}

	// 功能：初始化播放路径
	// path：播放路径，可以是MP3、AAC等格式
	private void setupPlayer(String path)
	{
		// A player from an earlier reset is released first.
		stop();
		_player = new MediaPlayer();

		try {
			_player.setDataSource(path);
			_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_player.prepareAsync();
			_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					eventPlayerOnPrepared();
				}
			});

			_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					eventPlayerOnError();
					// Returning true marks the error handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});

			_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					eventPlayerOnCompletion();
				}
			});
		} catch(Exception e)
		{
			// A bad path or player state leaves no player, and the listener hears onError.
			e.printStackTrace();
			_player.release();
			_player = null;
			eventPlayerOnError();
		}
	}

	public void setEventListener(Event  listener) {
		_eventListener = listener;
	}

	private void eventPlayerOnPrepared() {
		if (_eventListener != null) {
			_eventListener.onCanPlay(this);
			// After playback reached the end, the position is reported as the full duration.
			_eventListener
					.onTimeupdate(
							this,
							_seekStartAtPlay ? _player.getDuration() : _player
									.getCurrentPosition(), _player
									.getDuration());
		}
	}

	private void eventPlayerOnError() {
		if (_eventListener != null) {
			_eventListener.onError(this);
		}
	}

	private void eventPlayerOnCompletion() 
	{
		stopAtEnd();

		if (_eventListener != null) {
			// The end is reported as current time equal to duration, e.g. 30000 of 30000, before
			// onEnded.
			_eventListener.onTimeupdate(this, _player.getDuration(),
					_player.getDuration());
			_eventListener.onEnded(this);
		}
	}

	private void startUpdateTimer() {

		if (_updateTimerTask == null) {
			// Timer and task are created together and discarded together, since a cancelled Timer
			// or TimerTask cannot be scheduled again.
			_updateTimerTask = new TimerTask() {
				@Override
				public void run() {
					// 需要做的事:发送消息
					Message message = new Message();
					message.what = 1;
					_updateTimerHandler.sendMessage(message);
				}

			};
		}

		if (_updateTimer == null) {
			// Daemon thread; the first tick comes after 50 ms, then one every 50 ms.
			_updateTimer = new Timer(true);
			_updateTimer.schedule(_updateTimerTask, 50, 50);// 50ms
		}
	}

	private void stopUpdateTimer() {
		if (_updateTimer != null) {
			_updateTimer.cancel();
			_updateTimer = null;
		}
		if (_updateTimerTask != null) {
			_updateTimerTask.cancel();
			_updateTimerTask = null;
		}
	}

	private void eventPlayerTimeUpdate() {
		// A tick queued before stop() arrives after the player is gone.
		if (_player != null) {
			int time = _player.getCurrentPosition();
			update(time);
			if (_eventListener != null) {
				_eventListener.onTimeupdate(this, time, _player.getDuration());
			}
		}
	}
}
