/*
 * Runs each save on one daemon worker thread, so database writes leave the caller's thread and are
 * done one at a time, in the order they were submitted.
 */
package com.renvivex.swstclient.discover.data;

import com.renvivex.log.loglib.XLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the connect history to the server database on its own thread.
 */
public class ConnectHistoryManager {

    private static final String TAG = "ConnectHistoryManager";
    private static final ConnectHistoryManager INSTANCE = new ConnectHistoryManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    public static ConnectHistoryManager getInstance() {
        return INSTANCE;
    }

    public void save(ConnectHistory history) {
        executor.execute(() -> {
            try {
                ServerDatabase.getInstance().connectHistoryDao().insert(history);
            } catch (RuntimeException e) {
                XLog.errorWithThrowable(TAG, "save " + history.serverUuid, e);
            }
        });
    }
}
