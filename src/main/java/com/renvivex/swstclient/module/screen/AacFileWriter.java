/*
 * Writes raw byte buffers to a new file, named after the current time and ending in .aac, under
 * the given directory. The constructor opens the stream and logs any failure; writeToFile appends
 * and flushes each buffer; writeSpsAndPps splits a codec configuration buffer at its last start
 * code and writes the two halves; close ends the file. If opening failed, the stream stays null
 * and writes and close do nothing.
 */
package com.renvivex.swstclient.module.screen;

import android.util.Log;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.util.IpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AacFileWriter {

    private static final String TAG = "FileWriter";

    /**
     * Eight hex characters, matching the four bytes 00 00 00 01 once a buffer is turned into a hex
     * string.
     */
    private static final String START_CODE = "00000001";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    private FileOutputStream outputStream;

    public AacFileWriter(String outputDir) {
        // The name has one-second resolution, so a file of the same name left in that directory is
        // deleted before opening.
        File file = new File(outputDir + "/" + DATE_FORMAT.format(new Date()) + ".aac");
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = openFile(file);
        } catch (IOException e) {
            Log.e(TAG, "initFile error", e);
        }
    }

    /**
     * Throws if the path is a directory or is not writable, and creates missing parent directories
     * first; a failed mkdirs is reported as an IOException.
     */
    private FileOutputStream openFile(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            if ((parent != null) && (!parent.exists()) && (!parent.mkdirs())) {
                throw new IOException("File '" + file + "' could not be created");
            }
        }
        return new FileOutputStream(file);
    }

    public void writeToFile(byte[] data, int length) {
        // The file could not be opened: the error is already logged and nothing is written.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(data, 0, length);
            // Flushes after every write, so each buffer reaches the file before the method
            // returns.
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "writeToFile error", e);
        }
    }

    public void writeSpsAndPps(byte[] csds, int length) {
        // Copies only the first length bytes, so trailing unused space in a reused buffer is
        // ignored.
        byte[] data = new byte[length];
        System.arraycopy(csds, 0, data, 0, length);

        String csdsStr = IpUtils.bytesToHex(data);
        // Example: a buffer 00 00 00 01 67 .. 00 00 00 01 68 .. splits into sps = 0000000167.. and
        // pps = 0000000168... With no start code, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        int startIndex = csdsStr.lastIndexOf(START_CODE);
        String spsStr = csdsStr.substring(0, startIndex);
        String ppsStr = csdsStr.substring(startIndex);

        byte[] sps = IpUtils.hexToBytes(spsStr);
        byte[] pps = IpUtils.hexToBytes(ppsStr);

        writeToFile(sps, sps.length);
        writeToFile(pps, pps.length);
        XLog.debug(TAG, "write sps & pps package: " + sps.length + ", " + pps.length);
    }

    /**
     * Closes the file once the recording is over; later writes fail and are logged.
     */
    public void close() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "close error", e);
        }
    }

}
