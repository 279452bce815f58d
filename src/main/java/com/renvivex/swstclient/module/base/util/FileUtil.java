/*
 * Static helpers for files and shared media storage on Android: formatting byte counts, hashing a
 * file with MD5, registering image or download entries with the MediaStore, appending raw bytes
 * under external storage, and copying a content Uri's bytes to a path or to another Uri. The
 * MediaStore helpers pick their columns by SDK level. They reach the content resolver through the
 * AppContext singleton, so it must be ready before they run. Most failures are logged or printed
 * and become null, false or no effect instead of being thrown.
 */
package com.renvivex.swstclient.module.base.util;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvivex.log.loglib.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.AppContext;
import okio.Buffer;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final String UNIT_GB = "GB";
    private static final String UNIT_MB = "MB";
    private static final String UNIT_KB = "KB";
    private static final String UNIT_B = "B";

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private FileUtil() {
    }

    /**
     * Returns true when nothing existed at the path, so true means no file is left there, not that
     * one was removed. A directory is removed only when it is empty, as File.delete requires.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Divides by 1024 at most three times and truncates instead of rounding. B and KB keep only
     * the integer part; MB and GB keep up to two decimals. For 1536 the float is 1.5 KB and the
     * text is "1KB". For 1294336 it is 1.234375 MB, cut to "1.23MB". A length of 0 or less gives
     * "0B".
     */
    public static String formatSize(long length) {
        float result = length;
        String suffix = UNIT_B;
        if (result >= 1024) {
            result = result / 1024;
            suffix = UNIT_KB;
            if (result >= 1024) {
                result = result / 1024;
                suffix = UNIT_MB;
            }
            // Uses > rather than >=, so exactly 1024 MB stays in MB. Float.toString gives
            // "1024.0", which is too short for a two-digit cut, so the text is "1024.0MB".
            if (result > 1024) {
                result = result / 1024;
                suffix = UNIT_GB;
            }
        }
        String value;
        if (result > 0) {
            String r = Float.toString(result);
            int textLength = r.length();
            int dot = r.indexOf(".");
            if (UNIT_KB.equals(suffix) || UNIT_B.equals(suffix)) {
                value = r.substring(0, dot);
            } else if (2 + dot + 1 <= textLength) {
                value = r.substring(0, dot + 3);
            } else {
                value = r.substring(0, textLength);
            }

        } else {
            value = Integer.toString(0);
        }

        StringBuilder resultBuffer = new StringBuilder(value);
        resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Returns null for anything that is not a regular file and for any read or digest failure.
     * Otherwise it returns the digest of the whole content as lowercase hex. The file is read in
     * 1024-byte chunks, so memory use does not grow with file size.
     */
    public static String getFileMd5(File file) {
        if (!file.isFile() || file.isDirectory()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Signum 1 makes the digest a positive number. toString(16) drops leading zeros, so the
        // loop pads on the left up to the fixed 32 hex digits of a 128-bit MD5.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        StringBuilder md5 = new StringBuilder(bigInt.toString(16));
        while (md5.length() < 32) {
            md5.insert(0, "0");
        }
        return md5.toString();
    }

    /**
     * The return type depends on the SDK. From Android Q on, it is the Uri returned by the insert
     * under Pictures/folder, or null if the insert fails. Below Q, it is the absolute path String
     * and the inserted Uri is discarded. Callers must check which type they got.
     */
    public static Object createImageUri(String name, String folder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //设置文件的相对路径
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);
            return AppContext.getInstance().getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            String savePath = Environment.getExternalStorageDirectory()
                    + File.separator + Environment.DIRECTORY_PICTURES + File.separator + folder + File.separator + name;
            contentValues.put(MediaStore.Images.Media.DATA, savePath);
            AppContext.getInstance().getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            return savePath;
        }
    }

    /**
     * Same split as createImageUri but under the Downloads directory. Before Q the row goes into
     * the generic external files table, because MediaStore.Downloads exists only from Q.
     */
    public static Object createDownloadUri(String name, String folder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //设置文件的相对路径
            contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + folder);
            return AppContext.getInstance().getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            String savePath = Environment.getExternalStorageDirectory()
                    + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + folder + File.separator + name;
            contentValues.put(MediaStore.Files.FileColumns.DATA, savePath);
            AppContext.getInstance().getContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);
            return savePath;
        }
    }

    /**
     * Case-insensitive substring test, so "image/png" and "IMAGE/JPEG" both match. A null type
     * throws NullPointerException.
     */
    public static boolean isImageType(String type) {
        return type.toLowerCase().contains("image");
    }

    /**
     * A null uri or stream does nothing. Failures are logged and not thrown, so the caller cannot
     * tell whether the copy succeeded. Both streams are closed, whether the copy succeeds or not.
     */
    public static void writeStreamToUri(Uri uri, InputStream inputStream) {
        if (uri == null || inputStream == null) {
            return;
        }
        try (inputStream; OutputStream out = AppContext.getInstance().getContext().getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[1024];
            int readLength;
            do {
                readLength = inputStream.read(buffer);
                if (readLength != -1) {
                    out.write(buffer, 0, readLength);
                    // Flushes after each chunk of up to 1024 bytes, so data reaches the provider
                    // as it is copied and not only at close.
                    out.flush();
                }
            } while (readLength != -1);
        } catch (Exception e) {
            XLog.error(TAG, e.getLocalizedMessage());
        }
    }

    public static void writeBytes(byte[] bytes, String fileName) {
        appendBytes(bytes, fileName, 0, bytes.length);
    }

    /**
     * The name is resolved against the external storage root and the file is opened in append
     * mode. So writeBytes and writeBuffer also add to an existing file instead of replacing it.
     * Errors are printed and swallowed.
     */
    public static void appendBytes(byte[] bytes, String fileName, int offset, int length) {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, fileName);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file, true);
            fout.write(bytes, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies from the buffer's position to its limit and leaves the position at the limit. The
     * same buffer cannot be written again without rewinding it.
     */
    public static void writeBuffer(ByteBuffer buffer, String fileName) {
        int remain = buffer.remaining();
        byte[] bytes = new byte[remain];
        buffer.get(bytes);
        writeBytes(bytes, fileName);
    }

    public static boolean copyUriToFile(Uri source, String target) {
        return copyUriToFileWithListener(source, target, null);
    }

    /**
     * Creates any missing parent directories and the target, then streams the Uri's content into
     * it in reads of up to 1024 bytes. Okio.sink on a File truncates it, so old content is
     * replaced. When a listener is given, it gets a running byte total after each chunk, then
     * onComplete only after the streams are closed. Either caught exception leads to onError and a
     * false result.
     */
    public static boolean copyUriToFileWithListener(Uri source, String target, FileWriteListener listener) {
        XLog.debug(TAG, "write File from uri: thread: " + Thread.currentThread().getName());
        File targetFile = new File(target);
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        try {
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            // Source, sink and buffer are closed when the copy ends, also when it fails.
            try (Source imageSource = Okio.source(
                    AppContext.getInstance().getContext().getContentResolver().openInputStream(source));
                 Sink imageSink = Okio.sink(targetFile);
                 Buffer buffer = new Buffer()) {
                long length = 0;
                long count;
                while ((count = imageSource.read(buffer, 1024)) != -1) {
                    imageSink.write(buffer, count);
                    length += count;
                    if (listener != null) {
                        listener.onProgress(length);
                    }
                }
                imageSink.flush(); //写到文件中
            }
            if (listener != null) {
                listener.onComplete(target);
            }
            return true;
        } catch (FileNotFoundException e) {
            XLog.error(TAG, "catch FileNotFoundException " + e);
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        } catch (IOException e) {
            XLog.error(TAG, "catch IOException " + e);
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        }
    }

    public interface FileWriteListener {
        /**
         * Receives the total number of bytes written so far, not the size of the last chunk.
         */
        void onProgress(long progress);

        void onError(Throwable throwable);

        void onCancel();

        void onComplete(String path);
    }
}
