// Stand-in for Tencent mars-xlog's Xlog appender (not served by the registries): appends plain-text
// lines to "<yyyy-MM-dd>~<prefix>.xlog" in the log directory and deletes files older than the
// maximum alive time.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {

    private long maxAliveSeconds = 10L * 24 * 60 * 60;
    private File logDir;
    private String prefix;
    private Writer writer;
    private String openDay;

    /**
     * The instance argument is ignored here.
     */
    public void setMaxAliveTime(long instance, long aliveSeconds) {
        maxAliveSeconds = aliveSeconds;
    }

    /**
     * Level, mode, cacheDir and cacheDays are ignored in this stub, unlike mars-xlog, which
     * applies the level filter, write mode and cache settings given here.
     */
    @Override
    public synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays) {
        this.logDir = new File(logDir);
        this.prefix = prefix;
        this.logDir.mkdirs();
        File[] old = this.logDir.listFiles((dir, name) -> name.endsWith(".xlog"));
        long limit = System.currentTimeMillis() - maxAliveSeconds * 1000;
        if (old != null) {
            for (File file : old) {
                if (file.lastModified() < limit) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public synchronized void log(char level, String tag, String msg) {
        if (logDir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        try {
            if (!day.equals(openDay)) {
                if (writer != null) {
                    writer.close();
                }
                writer = new FileWriter(new File(logDir, day + "~" + prefix + ".xlog"), true);
                openDay = day;
            }
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
        }
    }

    @Override
    public synchronized void appenderFlush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException ignored) {
            // Nothing to flush into.
        }
    }
}
