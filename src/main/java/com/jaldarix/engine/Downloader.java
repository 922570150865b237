/*
 * Downloads queued URLs to file paths one at a time, each on its own background thread. Progress
 * and the step to the next item are posted to a shared Handler. Calling start() runs the items in
 * order. The chain goes on to the next item only after the current one succeeds. An error stops
 * the chain with onError, and onEnd fires after the last item. Listener callbacks reached through
 * the Handler run on that Handler's thread.
 */
package com.jaldarix.engine;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
	private List<FileItem> _fileItems;
	private int _curIndex;
	private Downloader.EventListener _eventListener;
	/**
	 * Created when the class is loaded, so it posts to the looper of whichever thread first uses
	 * Downloader.
	 */
	private static Handler ThreadHandler = new Handler();
	private int _tagInt;

	public static class FileItem {
		private String _fromURL;
		private String _toPath;
		private float _progress = 0;
		private boolean _errored;

		public FileItem(String fromURL, String toPath) {
			_fromURL = fromURL;
			_toPath = toPath;
		}

		public String getFromURL() {
			return _fromURL;
		}

		public String getToPath() {
			return _toPath;
		}

		private float getProgress() {
			return _progress;
		}

		/**
		 * Clamps to 0..1. An unknown content length of -1 makes the ratio negative, so progress
		 * stays at 0.
		 */
		private void setProgress(float progress) {
			if (progress < 0)
				progress = 0;
			else if (progress > 1)
				progress = 1;
			_progress = progress;
		}

		public boolean isErrored() {
			return _errored;
		}

		private void setErrored(boolean errored) {
			_errored = errored;
		}
	}

	/**
	 * Carries a FileItem into anonymous subclasses. Its own run() does nothing.
	 */
	private static class ThreadRunnable implements Runnable {
		private FileItem _fileItem;

		public ThreadRunnable(FileItem fileItem) {
			_fileItem = fileItem;
		}

		public FileItem getFileItem() {
			return _fileItem;
		}

		@Override
		public void run() {
		}
	}

	public interface EventListener {
		public void onEnd(Downloader downloader);

		public void onProgress(Downloader downloader, float progress);

		public void onError(Downloader downloader);
	}

	public Downloader() {
		_fileItems = new ArrayList<FileItem>(4);
	}

	public void setEventListener(Downloader.EventListener l) {
		_eventListener = l;
	}

	public void addItem(String fromURL, String toPath) {
		_fileItems.add(new FileItem(fromURL, toPath));
	}

	public void start() {
		if (_fileItems.size() <= 0)
			return;
		// Reset to -1 because download() increments it before use. An empty list returns here
		// without calling onEnd.
		_curIndex = -1;
		download();
	}

	private void download() {
		_curIndex++;
		// Reached after the last item succeeds. Items whose download failed never get here,
		// because an error stops the chain.
		if (_curIndex >= _fileItems.size()) {
			if (_eventListener != null)
				_eventListener.onEnd(this);

		} else {
			new Thread(new ThreadRunnable(_fileItems.get(_curIndex)) {
				@Override
				public void run() {
					FileItem fileItem = getFileItem();
					InputStream in = null;
					FileOutputStream out = null;
					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) new URL(
								fileItem.getFromURL()).openConnection();
						in = connection.getInputStream();
						out = new FileOutputStream(fileItem.getToPath());
						// Read after the stream is opened. It may be -1 when the server sends no
						// length.
						int contentLength = connection.getContentLength();
						int nowWroteBytes = 0;
						byte[] buffer = new byte[4096];
						int actual = -1;
						while ((actual = in.read(buffer)) != -1) {
							out.write(buffer, 0, actual);
							nowWroteBytes += actual;
							// For example, 2048 of 4096 bytes gives 0.5 for this item.
							fileItem.setProgress((float) nowWroteBytes
									/ (float) contentLength);
							// A progress post is made for every buffer read, and each post reads
							// the item's latest progress on the Handler thread.
							ThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									downloadProgress();
								}
							});
						}
					} catch (Exception er) {
						// Any failure in connecting, opening the file or copying marks the item.
						// The streams are still closed below.
						fileItem.setErrored(true);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (connection != null)
							connection.disconnect();
					}
					// Posted after cleanup, so the next download starts on the Handler thread only
					// when this item's streams are closed.
					ThreadHandler.post(new ThreadRunnable(fileItem) {
						@Override
						public void run() {
							if (getFileItem().isErrored())
								downloadError();
							else
								download();
						}
					});
				};
			}).start();
		}
	}

	private void downloadProgress() {
		if (_eventListener != null) {
			// The current item's share of its own progress is added to the completed-file
			// fraction. For example, the second of four files, half done, gives 0.25 + 0.125.
			float progress = (float) _curIndex / (float) _fileItems.size()
					+ _fileItems.get(_curIndex).getProgress() / _fileItems.size();
			_eventListener.onProgress(this, progress);
		}
	}

	private void downloadError() {
		if (_eventListener != null)
			_eventListener.onError(this);
	}

	public int getTagInt() {
		return _tagInt;
	}

	public void setTagInt(int v) {
		_tagInt = v;
	}

	public int getFileItemsCount() {
		return _fileItems.size();
	}

	public FileItem getFileItems(int index) {
		return _fileItems.get(index);
	}
}
