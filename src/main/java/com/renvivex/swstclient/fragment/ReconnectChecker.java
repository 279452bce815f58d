/*
 * Polls a host and port on a background timer by trying to open a TCP connection, starting at once
 * and repeating every 2 seconds. When a connection succeeds, it calls the registered callback once
 * and tears the timer down. If every try fails, it gives up after 31 failed attempts. The timer
 * thread and the caller share the timer, task, callback and retry count. The callback must be set
 * before startReconnect, because stopReconnect clears it.
 */
package com.renvivex.swstclient.fragment;

import com.renvivex.log.loglib.XLog;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

class ReconnectChecker {

    private static final String TAG = "ReconnectChecker";
    private static final int RECONNECT_INTERVAL_MS = 2000;
    private static final int MAX_RETRIES = 30;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private int retryCount;
    private OnHostAvailableCallback callback;

    /**
     * Succeeds only if the Socket constructor connected. The socket is closed at once, and a
     * failure to close does not change the result. The constructor blocks with no explicit
     * timeout, so one check can outlast the 2 second period.
     */
    private boolean isHostAvailable(String host, int port) {
        Socket socket = null;
        try {
            socket = new Socket(host, port);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return socket != null;
    }

    /**
     * True from startReconnect until stopReconnect nulls the timer.
     */
    boolean isReconnecting() {
        return timer != null;
    }

    public void setCallback(OnHostAvailableCallback callback) {
        this.callback = callback;
    }

    void startReconnect(String ip, int port) {
        XLog.debug(TAG, "Start reconnect timer");
        timer = new Timer("Reconnect-Timer");
        timerTask = new ReconnectTimerTask(ip, port);
        // This is fixed-delay scheduling with no initial delay: the first check runs immediately,
        // and each later one starts 2 seconds after the previous run is scheduled.
        timer.schedule(timerTask, 0, RECONNECT_INTERVAL_MS);
    }

    /**
     * Callable from the timer thread itself, as run does. It also clears the callback and retry
     * count, so the next startReconnect needs a fresh setCallback.
     */
    synchronized void stopReconnect() {
        XLog.debug(TAG, "Stop reconnect timer");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        callback = null;
        retryCount = 0;
    }

    class ReconnectTimerTask extends TimerTask {
        private String host;
        private int port;

        public ReconnectTimerTask(String ip, int port) {
            this.host = ip;
            this.port = port;
            XLog.debug(TAG, "ReconnectTimerTask ip:" + ip + " port:" + port);
        }

        @Override
        public void run() {
            boolean isAvailable = isHostAvailable(host, port);
            XLog.debug(TAG, "ReconnectTimerTask isAvailable:" + isAvailable + " times:" + retryCount);
            if (isAvailable) {
                // Read once: a stop on the main thread may clear the field meanwhile.
                OnHostAvailableCallback callback = ReconnectChecker.this.callback;
                if (callback != null) {
                    callback.onHostAvailable();
                }
                // The callback runs on the timer thread, before the timer is cancelled.
                stopReconnect();
            } else {
                // The check runs before the increment, so a failing run that sees 30 stops the
                // timer. That run is the 31st failure, about 60 seconds after the start.
                if (retryCount++ >= MAX_RETRIES) {
                    stopReconnect();
                }
            }
        }
    }

    interface OnHostAvailableCallback {
        void onHostAvailable();
    }
}
