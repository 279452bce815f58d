/*
 * Adjusts a video encoder's bitrate based on the share of frames being dropped. Callers report
 * each frame through recordSample or recordDrop. After start, a dedicated handler thread runs
 * adjustBitrate once per second; it computes that second's drop percentage and then resets the
 * counts. When the high-drop streak reaches ten, the rate is cut by a third, down to a floor of a
 * quarter of the maximum. When the low-drop streak reaches ten, the rate is raised by an eighth,
 * up to the maximum. setMaxBitrate sets the ceiling and, on its first use, the starting rate.
 */
package com.renvivex.swstclient.module.base.helper;

import com.renvivex.log.loglib.XLog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 根据丢帧率动态调整视频编码的码率
 */
public class BitrateController {

    private static final String THREAD_NAME;
    /**
     * Message code for the periodic tick; stop uses it to remove the pending tick.
     */
    private static final int MSG_ADJUST = 0x12;
    /**
     * 码率调整的时间间隔
     */
    private static final int ADJUST_INTERVAL_MS = 1000;
    /**
     * 判定帧率是否稳定需要的数据量
     */
    private static final int MIN_SAMPLE_COUNT = 5;
    /**
     * 连续多少次后调整码率
     * 每秒会评估一次
     */
    private static final int ADJUST_STREAK = 10;
    /**
     * 视为低丢帧率的上限
     */
    private static final int LOW_LOAD_PERCENT = 25;
    /**
     * 视为高丢帧率的下限
     */
    private static final int HIGH_LOAD_PERCENT = 50;
    /**
     * 基本编码等级
     * 该等级会被用来计算降级码率的最低值
     * 如果最大码率是X，则最低码率为 X/BASE_LEVEL
     */
    private static final int BASE_LEVEL = 4;

    static {
        THREAD_NAME = "BitrateController";
    }

    /**
     * 最近丢弃的帧数
     */
    private int droppedCount;
    /**
     * 最近的已采样的帧数
     */
    private int sampleCount;
    /**
     * 连续丢帧率低的次数
     */
    private int lowStreak;
    /**
     * 连续丢帧率高的次数
     */
    private int highStreak;
    /**
     * 最大码率
     */
    private int maxBitrate;
    /**
     * 当前码率
     */
    private int currentBitrate;
    /**
     * 暂停评估码率
     */
    private boolean paused;
    private HandlerThread workerThread;
    private Handler handler;
    private BitrateListener listener;

    public BitrateController(BitrateListener listener) {
        this.listener = listener;
    }

    /**
     * Example: 20 samples with 12 dropped give 60 percent, above 50, so highStreak rises and
     * lowStreak halves. 20 samples with 3 dropped give 15 percent, below 25, so lowStreak rises
     * and highStreak drops by one. Rates from 25 to 50 percent change neither streak. With fewer
     * than five samples, or while paused, the evaluation is skipped but the counts are still
     * reset.
     */
    private synchronized void adjustBitrate() {
        if (sampleCount >= MIN_SAMPLE_COUNT && !paused) {
            if (sampleCount > 30) {
                // 采样数过多时截断到30
                droppedCount -= sampleCount - 30;
                sampleCount = 30;
                droppedCount = droppedCount <= 0 ? 0 : droppedCount;
            }
            // Integer division truncates: 16 dropped out of 30 gives 53.
            int loadPercent = droppedCount * 100 / sampleCount;
            if (loadPercent > HIGH_LOAD_PERCENT) {
                lowStreak /= 2;
                highStreak++;
                if (highStreak == ADJUST_STREAK) {
                    int originalBitrate = currentBitrate;
                    // With a maximum of 4,000,000, a rate of 4,000,000 becomes 2,666,666. Repeated
                    // cuts stop at the floor of maxBitrate / BASE_LEVEL, which is 1,000,000.
                    currentBitrate = currentBitrate * 2 / 3;
                    currentBitrate = currentBitrate <= (maxBitrate / BASE_LEVEL) ? (maxBitrate / BASE_LEVEL) : currentBitrate;
                    lowStreak = highStreak = 0;
                    // At the floor a cut leaves the rate unchanged, so nothing is reported,
                    // although the streaks still reset.
                    if (originalBitrate != currentBitrate && listener != null) {
                        XLog.info(THREAD_NAME, "downgrade bitrate level");
                        listener.onBitrateChanged(currentBitrate);
                    }
                }
            } else if (loadPercent < LOW_LOAD_PERCENT) {
                lowStreak++;
                highStreak = highStreak > 0 ? highStreak - 1 : highStreak;
                if (lowStreak == ADJUST_STREAK) {
                    lowStreak = highStreak = 0;
                    // The rate is already at the ceiling. The streaks were just reset, and the
                    // counts are cleared here because the early return skips the reset at the end.
                    if (currentBitrate == maxBitrate) {
                        sampleCount = droppedCount = 0;
                        return;
                    }
                    // Example: 2,666,666 * 9 / 8 = 2,999,999. Math.min keeps the result at or
                    // below maxBitrate.
                    currentBitrate = Math.min(maxBitrate, currentBitrate * 9 / 8);
                    if (listener != null) {
                        XLog.info(THREAD_NAME, "upgrade bitrate level");
                        listener.onBitrateChanged(currentBitrate);
                    }
                }
            }
        }
        // Each tick judges only the samples gathered since the previous tick.
        sampleCount = droppedCount = 0;
    }

    public synchronized void recordSample() {
        sampleCount++;
    }

    /**
     * A drop also counts as a sample, so droppedCount never exceeds sampleCount.
     */
    public synchronized void recordDrop() {
        sampleCount++;
        droppedCount++;
    }

    /**
     * Stops evaluation but not the tick, so the counts are still cleared every second.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setMaxBitrate(int maxBitrate) {

        // Keeps the rate at the same fraction of the ceiling: 3,000,000 out of 4,000,000 becomes
        // 4,500,000 when the ceiling moves to 6,000,000. The long cast keeps the product from
        // overflowing an int. A current rate of zero starts at the new ceiling.
        currentBitrate = currentBitrate == 0 ? maxBitrate : (int) (((long) maxBitrate) * currentBitrate / this.maxBitrate);
        this.maxBitrate = maxBitrate;
    }

    public synchronized void start() {
        // Tears down any previous worker thread and pending tick first. currentBitrate is not
        // reset here, so a restart resumes at the last rate.
        stop();
        paused = false;
        sampleCount = droppedCount = lowStreak = highStreak = 0;
        if (handler == null) {
            workerThread = new HandlerThread(THREAD_NAME);
            workerThread.start();
            // Each tick schedules the next one, giving one adjustment per ADJUST_INTERVAL_MS on
            // the worker thread until stop removes the pending message.
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ADJUST) {
                        adjustBitrate();
                        sendEmptyMessageDelayed(MSG_ADJUST, ADJUST_INTERVAL_MS);
                    }
                }
            };
            handler.sendEmptyMessageDelayed(MSG_ADJUST, ADJUST_INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        paused = true;
        if (handler != null) {
            handler.removeMessages(MSG_ADJUST);
            // quit() ends the looper; the next start creates a fresh thread.
            workerThread.quit();
            handler = null;
            workerThread = null;
        }
    }

    /**
     * Called on the worker thread with the new rate after each downgrade or upgrade.
     */
    public interface BitrateListener {
        void onBitrateChanged(int newBitrate);
    }

}
