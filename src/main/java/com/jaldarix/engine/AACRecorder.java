/*
 * Records microphone audio and writes it to a file as AAC frames, each preceded by a seven-byte
 * ADTS header. Calls must go start() → pause()/resume() → stop(). A reader thread fills a shared
 * task list with PCM chunks. AudioRecord position callbacks, delivered on the encoder thread's
 * looper, feed those chunks through MediaCodec and append the output to the file. stop() releases
 * the microphone, then posts a message that flushes the remaining chunks with an end-of-stream
 * flag, releases the codec and ends the encoder thread.
 */
package com.jaldarix.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AACRecorder {
	/**
	 * Owns the codec, the output file and the pending PCM chunks. Its run() only hosts a looper,
	 * so all encoding happens in callbacks and messages handled on this thread.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private static class DataEncodeThread extends Thread implements
			AudioRecord.OnRecordPositionUpdateListener {
		// Holds the thread weakly, so a queued message does not keep the thread and its codec
		// reachable.
		static class StopHandler extends Handler {
			WeakReference<DataEncodeThread> encodeThread;

			public StopHandler(DataEncodeThread encodeThread) {
				this.encodeThread = new WeakReference<AACRecorder.DataEncodeThread>(
						encodeThread);
			}

			@Override
			public void handleMessage(Message msg) {
				// On stop, drains every queued task, with the last one flagged end-of-stream,
				// releases the codec, closes the file and then ends the looper so run() returns.
				if (msg.what == PROCESS_STOP) {
					DataEncodeThread dataEncodeThread = encodeThread.get();

					// Process all data in buffer
					while (dataEncodeThread.processData(true) > 0)
						;
					dataEncodeThread.mMediaCodec.stop();
					dataEncodeThread.mMediaCodec.release();
					try {
						dataEncodeThread.mFileOutputStream.close();
					} catch (Exception e) {
					}
					// Clears any other queued callbacks so nothing touches the released codec
					// before the looper quits.
					removeCallbacksAndMessages(null);
					getLooper().quit();
				}
				super.handleMessage(msg);
			}
		}

		// One PCM chunk waiting to be encoded, with the number of valid samples at the front of
		// the array.
		private class Task {
			private short[] rawData;
			private int readSize;

			public Task(short[] rawData, int readSize) {
				// The reader thread reuses one buffer for every read, so each chunk is cloned
				// before it is queued.
				this.rawData = rawData.clone();
				this.readSize = readSize;
			}

			public short[] getData() {
				return rawData;
			}

			public int getReadSize() {
				return readSize;
			}
		}

		public static final int PROCESS_STOP = 1;
		// Filled by the reader thread and emptied on the encoder thread, hence the synchronized
		// wrapper.
		private List<Task> mTasks;
		private MediaCodec mMediaCodec;
		private MediaCodec.BufferInfo mBufferInfo;
		private FileOutputStream mFileOutputStream;
		private ByteBuffer[] mCodecInputBuffers;
		private ByteBuffer[] mCodecOutputBuffers;
		private StopHandler mHandler;
		// Released once run() has created the handler; getHandler() blocks on it so callers never
		// see the handler before the looper exists.
		private CountDownLatch mHandlerInitLatch = new CountDownLatch(1);

		public DataEncodeThread(File outputFile, int bufferSize, boolean append)
				throws FileNotFoundException {
			mTasks = Collections.synchronizedList(new ArrayList<Task>());
			// Appends only when asked and the path is an existing regular file; otherwise it
			// truncates or creates the file.
			mFileOutputStream = new FileOutputStream(outputFile, append
					&& outputFile.exists() && outputFile.isFile());
			mMediaCodec = createMediaCodec(bufferSize);
			if (mMediaCodec != null) {
				mMediaCodec.start();
				mBufferInfo = new MediaCodec.BufferInfo();
				mCodecInputBuffers = mMediaCodec.getInputBuffers();
				mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
			}
		}

		// Builds a mono, low-complexity AAC encoder at the default rate and bit rate. Its maximum
		// input size equals the AudioRecord buffer in bytes, which is the size of one PCM chunk.
		// Returns null if any step throws, releasing a codec that was already created.
		private MediaCodec createMediaCodec(int bufferSize) {
			MediaCodec mediaCodec = null;
			try {
				mediaCodec = MediaCodec
						.createEncoderByType(MIME_TYPE_AUDIO_AAC);
				MediaFormat mediaFormat = new MediaFormat();
				mediaFormat.setString(MediaFormat.KEY_MIME,
						MIME_TYPE_AUDIO_AAC);
				mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE,
						DEFAULT_SAMPLING_RATE);
				mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT);
				mediaFormat
						.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BIT_RATE);
				mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
						MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);

				mediaCodec.configure(mediaFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
			} catch (Exception e) {
				if (mediaCodec != null) {
					mediaCodec.release();
				}
				mediaCodec = null;
			}
			return mediaCodec;
		}

		// Waits up to 10 ms for a free input buffer. If none frees in time, the chunk is not
		// queued, but true is still returned, so the caller drains output either way.
		private boolean handleCodecInput(short[] audioData, int readSize,
				MediaCodec mediaCodec, ByteBuffer[] codecInputBuffers,
				boolean hasMoreInput) {
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
			if (inputBufferIndex >= 0) {
				ByteBuffer byteBuffer = codecInputBuffers[inputBufferIndex];
				byteBuffer.clear();
				// putShort writes each sample in the buffer's byte order, so the queued length is
				// two bytes per sample, e.g. 1024 samples give 2048 bytes.
				for (int i = 0; i < readSize; i++) {
					byteBuffer.putShort(audioData[i]);
				}
				mediaCodec
						.queueInputBuffer(inputBufferIndex, 0, 2 * readSize, 0,
								hasMoreInput ? 0
										: MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
			return true;
		}

		// Drains every output buffer that is ready without waiting, writing a header and the
		// payload for each AAC frame.
		private void handleCodecOutput(MediaCodec mediaCodec,
				ByteBuffer[] codecOutputBuffers, MediaCodec.BufferInfo bufferInfo,
				OutputStream outputStream) {

			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
					0);
			// Negative codes other than buffers-changed, such as a format change, just lead to the
			// next dequeue.
			while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (outputBufferIndex >= 0) {
					ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
					outputBuffer.position(bufferInfo.offset);
					outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
					// Codec-specific config data is released without being written, so the file
					// holds only audio frames.
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
						byte[] header = createAdtsHeader(bufferInfo.size);

						try {
							outputStream.write(header);
							byte[] data = new byte[outputBuffer.remaining()];
							outputBuffer.get(data);
							outputStream.write(data);
						} catch (Exception e) {
						}
					}

					outputBuffer.clear();
					mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Refreshes both the local array and the field, so later calls index the new
					// output buffers.
					codecOutputBuffers = mCodecOutputBuffers = mediaCodec.getOutputBuffers();
				}

				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
						0);
			}
		}

		// The 13-bit frame length counts the seven header bytes plus the payload and is split
		// across bytes 3 to 5. For a 100-byte payload it is 107: byte 3 gets (107>>11)&3 = 0, byte
		// 4 gets 107>>3 = 13, and byte 5 gets ((107&7)<<5)|0x1f = 0x7F.
		private byte[] createAdtsHeader(int length) {
			int frameLength = length + 7;
			byte[] adtsHeader = new byte[7];

			adtsHeader[0] = (byte) 0xFF; // Sync Word
			adtsHeader[1] = (byte) 0xF9; // MPEG-2, Layer (0), No CRC
			adtsHeader[2] = (byte) ((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6);
			adtsHeader[2] |= (((byte) DEFAULT_SAMPLING_RATE_INDEX) << 2);
			adtsHeader[2] |= (((byte) DEFAULT_CHANNEL_COUNT) >> 2);
			// The channel configuration straddles bytes 2 and 3: its high bit comes from the shift
			// right by 2 on the previous line, and its low two bits go here.
			adtsHeader[3] = (byte) (((DEFAULT_CHANNEL_COUNT & 3) << 6) | ((frameLength >> 11) & 0x03));
			adtsHeader[4] = (byte) ((frameLength >> 3) & 0xFF);
			adtsHeader[5] = (byte) (((frameLength & 0x07) << 5) | 0x1f);
			adtsHeader[6] = (byte) 0xFC;

			return adtsHeader;
		}

		@Override
		public void run() {
			Looper.prepare();
			mHandler = new StopHandler(this);
			// The handler must exist before the count-down, because getHandler() returns as soon
			// as the latch opens.
			mHandlerInitLatch.countDown();
			Looper.loop();
		}

		// Blocks until run() has created the handler. If the wait is interrupted, it may return
		// null.
		public android.os.Handler getHandler() {
			try {
				mHandlerInitLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return mHandler;
		}

		@Override
		public void onMarkerReached(AudioRecord recorder) {
			// Do nothing
		}

		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
			processData(false);
		}

		private int processData(boolean isStop) {
			// During recording, at least one chunk is always left queued, so that the final chunk
			// can be sent on stop with the end-of-stream flag. On stop, chunks are taken down to
			// the last one, and the call returns 0 when none is left, which ends the drain loop.
			int dealNum = 0;
			// Process tasks
			if (mTasks.size() > (isStop ? 0 : 1)) {
				// Computed before removal: true when another chunk follows this one. With two
				// queued chunks the first goes in as ordinary input; with one left on stop it is
				// flagged end-of-stream.
				boolean hasMoreInput = mTasks.size() > 1;
				Task task = mTasks.remove(0);
				short[] data = task.getData();
				int readSize = task.getReadSize();
				dealNum = readSize;
				if (handleCodecInput(data, readSize, mMediaCodec,
						mCodecInputBuffers, hasMoreInput)) {
					handleCodecOutput(mMediaCodec, mCodecOutputBuffers,
							mBufferInfo, mFileOutputStream);
				}
			}
			return dealNum;
		}

		public void addTask(short[] rawData, int readSize) {
			mTasks.add(new Task(rawData, readSize));
		}
	}

	/**
	 * Bytes per frame are the channel count times the sample width, so 16-bit mono gives 2.
	 */
	public enum PCMFormat {
		PCM_8BIT(DEFAULT_CHANNEL_COUNT * 1, AudioFormat.ENCODING_PCM_8BIT), PCM_16BIT(
				DEFAULT_CHANNEL_COUNT * 2, AudioFormat.ENCODING_PCM_16BIT);

		private int bytesPerFrame;

		private int audioFormat;

		PCMFormat(int bytesPerFrame, int audioFormat) {
			this.bytesPerFrame = bytesPerFrame;
			this.audioFormat = audioFormat;
		}

		public int getBytesPerFrame() {
			return bytesPerFrame;
		}

		public int getAudioFormat() {
			return audioFormat;
		}
	}

	private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final PCMFormat DEFAULT_AUDIO_FORMAT = PCMFormat.PCM_16BIT;
	private static final int DEFAULT_CHANNEL_COUNT = 1;
	private static final int DEFAULT_SAMPLING_RATE = 22050;
	private static final int DEFAULT_BIT_RATE = 64000;
	private static final int DEFAULT_SAMPLING_RATE_INDEX = 7;
	private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private static final String MIME_TYPE_AUDIO_AAC = "audio/mp4a-latm";
	private File mRecordFile;
	private AudioRecord mAudioRecord = null;
	private int mBufferSize;
	private short[] mPCMBuffer;
	private DataEncodeThread mEncodeThread;
	private int mStartCount = 0;
	private boolean mIsFileAppend;
	private boolean mIsRecording = false;
	/**
	 * Written by the calling thread and read by the reader thread's loop and by pause()'s wait,
	 * hence volatile.
	 */
	private volatile boolean mIsPausing = true;
	private volatile boolean mIsReading = false;
	private int mVolume;

	/**
	 * Total mono samples read across all pause/resume cycles. It is only ever added to.
	 */
	private long mReadNumber;

	public AACRecorder(File out, boolean append) {
		mRecordFile = out;
		mIsFileAppend = append;
		init();
	}

	public AACRecorder(String out, boolean append) {
		mRecordFile = new File(out);
		mIsFileAppend = append;
		init();
	}

	private void init() {
		// Minimum AudioRecord buffer in bytes for 22050 Hz mono 16-bit. It sets both the record
		// buffer and the chunk size.
		mBufferSize = AudioRecord
				.getMinBufferSize(DEFAULT_SAMPLING_RATE,
						DEFAULT_CHANNEL_CONFIG,
						DEFAULT_AUDIO_FORMAT.getAudioFormat());
	}

	public boolean start() {
		if (mIsRecording) {
			return true;
		}

		mStartCount++;
		if (mEncodeThread == null) {
			try {
				// Only the first start of an instance honours a false append flag. Every later
				// start appends, because stop() drops the encoder thread and start() builds a new
				// one on the same file.
				mEncodeThread = new DataEncodeThread(mRecordFile, mBufferSize,
						!(mStartCount == 1 && !mIsFileAppend));
			} catch (Exception e) {
				mEncodeThread = null;
				return false;
			}
			mEncodeThread.start();
		}
		mIsRecording = true;

		resume();
		return true;
	}

	public void stop() {
		if (!mIsRecording) {
			return;
		}

		// Pausing first ends the reader thread and releases the AudioRecord, so no chunk is added
		// after the stop message drains the list.
		pause();
		// getHandler() may block briefly until the encoder thread's looper is ready.
		Message.obtain(mEncodeThread.getHandler(),
				DataEncodeThread.PROCESS_STOP).sendToTarget();

		// The old thread finishes on its own once it handles the stop message.
		mEncodeThread = null;
		mIsRecording = false;
	}

	public void resume() {
		if (mIsRecording && mIsPausing) {
			mIsPausing = false;
			// A paused recorder has no AudioRecord, because pause() releases it, so each resume
			// opens a new one and starts a new reader thread.
			if (mAudioRecord == null) {
				initAudioRecorder();
				mAudioRecord.startRecording();
				mIsReading = true;

				new Thread() {
					@Override
					public void run() {
						// Process audio data
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

						// Each read blocks until samples arrive; the loop checks the pause flag
						// only between reads.
						while (!mIsPausing) {
							int readSize = mAudioRecord.read(mPCMBuffer, 0,
									mPCMBuffer.length);

							if (readSize > 0) {
								mEncodeThread.addTask(mPCMBuffer, readSize);
								calculateRealVolume(mPCMBuffer, readSize);
								mReadNumber += readSize;
							}
						}
						mIsReading = false;
					}

					// Root mean square of the samples. For the samples 3 and -4, the sum is 25,
					// integer division by 2 gives 12, and the square root truncates to a volume of
					// 3.
					private void calculateRealVolume(short[] buffer,
							int readSize) {
						long sum = 0;
						for (int i = 0; i < readSize; i++) {
							// 这里没有做运算的优化，为了更加清晰的展示代码
							sum += buffer[i] * buffer[i];
						}
						if (readSize > 0) {
							double meanSquare = sum / readSize;
							mVolume = (int) Math.sqrt(meanSquare);
						}
					}
				}.start();
			}
		}
	}

	public void pause() {
		if (mIsRecording && !mIsPausing) {
			mIsPausing = true;

			// Waits for the reader loop to exit, so the AudioRecord is not stopped and released
			// during a read.
			while (mIsReading) {
				try {
					Thread.sleep(10, 0);
				} catch (InterruptedException e) {
				}
			}

			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
		}
	}

	private void initAudioRecorder() {
		mAudioRecord = new AudioRecord(DEFAULT_AUDIO_SOURCE,
				DEFAULT_SAMPLING_RATE, DEFAULT_CHANNEL_CONFIG,
				DEFAULT_AUDIO_FORMAT.getAudioFormat(), mBufferSize);
		// Each chunk holds up to mBufferSize bytes as 16-bit samples.
		mPCMBuffer = new short[mBufferSize / 2];

		// Position callbacks run on the encoder thread's looper, so processData never runs at the
		// same time as the stop drain.
		mAudioRecord.setRecordPositionUpdateListener(mEncodeThread,
				mEncodeThread.getHandler());
		// The encoder is called once per 1024 recorded frames, about every 46 ms at 22050 Hz.
		mAudioRecord.setPositionNotificationPeriod(1024);
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	public boolean isPausing() {
		return mIsPausing;
	}

	public long currentTimeMS() {
		// Converts the sample count to milliseconds at the mono sample rate, e.g. 22050 samples
		// give 1000 ms.
		return mReadNumber * 1000 / DEFAULT_SAMPLING_RATE;
	}
}
