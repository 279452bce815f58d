package com.renvivex.swstclient.module.av.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.av.model.MediaInfo;

/**
 * 视频编码格式工具：是否为 AVC 或 HEVC。
 */
public final class VideoCodecUtil {

    private static final String TAG = "VideoCodecUtil";
    private static final String MIME_AVC = "video/avc";
    private static final String MIME_HEVC = "video/hevc";

    private VideoCodecUtil() {
    }

    /**
     * 从视频轨道获取 MIME（用于判断 AVC/HEVC）。
     */
    private static String getVideoTrackMime(MediaExtractor extractor) {
        // Returns the first track whose MIME starts with "video/"; any later video tracks are
        // ignored.
        int n = extractor.getTrackCount();
        for (int i = 0; i < n; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return mime;
            }
        }
        return null;
    }

    /**
     * 从 Uri 获取视频轨道的 MIME。用于判断视频编码格式（AVC/HEVC）。
     *
     * @param context 用于打开 Uri 的 Context，可为 null
     * @param uri     视频的 Uri，可为 null
     * @return 视频轨道 MIME（如 video/avc、video/hevc），获取失败返回 null
     */
    public static String getVideoMimeFromUri(Context context, Uri uri) {
        MediaExtractor extractor = null;
        AssetFileDescriptor afd = null;
        try {
            extractor = new MediaExtractor();
            // A null context throws here and ends in the catch below, so this method returns null
            // rather than failing.
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return null;
            }
            // Offset and length are passed because an asset descriptor may cover only part of the
            // underlying file.
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return getVideoTrackMime(extractor);
        } catch (Exception e) {
            XLog.error(TAG, "getVideoTrackMime uri failed: " + e.getMessage());
            return null;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 从本地文件路径获取视频轨道的 MIME。
     *
     * @param path 视频文件绝对路径，可为 null
     * @return 视频轨道 MIME（如 video/avc、video/hevc），获取失败返回 null
     */
    public static String getVideoMimeFromPath(String path) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            return getVideoTrackMime(extractor);
        } catch (Exception e) {
            XLog.error(TAG, "getVideoTrackMime path failed: " + e.getMessage());
            return null;
        } finally {
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 判断视频编码是否为 AVC（H.264）或 HEVC（H.265），通过 mediaUri 判断。
     *
     * @param context  用于打开 Uri，可为 null
     * @param mediaUri 视频 Uri，可为 null
     * @return 是 AVC 或 HEVC 返回 true，否则 false
     */
    public static boolean isAvcOrHevcUri(Context context, Uri mediaUri) {
        // Both checks guard the Uri path only; a null context here means false without trying the
        // file path.
        if (context == null || mediaUri == null) {
            return false;
        }
        String mime = getVideoMimeFromUri(context, mediaUri);
        return isAvcOrHevcMime(mime);
    }

    /**
     * 判断视频编码是否为 AVC（H.264）或 HEVC（H.265），通过 MediaInfo 判断。
     *
     * @param context   用于打开 Uri，可为 null
     * @param mediaInfo 视频信息，可为 null
     * @return 是 AVC 或 HEVC 返回 true，否则 false
     */
    public static boolean isAvcOrHevcMedia(Context context, MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return false;
        }
        Uri mediaUri = mediaInfo.getMediaUri();
        // The Uri takes priority whenever both it and a context exist; the path is used only as a
        // fallback and is not tried if the Uri lookup fails.
        if (mediaUri != null && context != null) {
            return isAvcOrHevcUri(context, mediaUri);
        }
        return isAvcOrHevcPath(mediaInfo.getPath());
    }

    /**
     * 判断视频编码是否为 AVC（H.264）或 HEVC（H.265），通过本地文件路径判断。
     *
     * @param path 视频文件路径，可为 null
     * @return 是 AVC 或 HEVC 返回 true，否则 false
     */
    public static boolean isAvcOrHevcPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String mime = getVideoMimeFromPath(path);
        return isAvcOrHevcMime(mime);
    }

    private static boolean isAvcOrHevcMime(String mime) {
        // Called on the constant so a null mime gives false instead of throwing.
        return MIME_AVC.equalsIgnoreCase(mime) || MIME_HEVC.equalsIgnoreCase(mime);
    }
}
