/*
 * Size helpers for encoding: scaling a source down so its short side fits a maximum, fitting a
 * size into a target box with sides rounded down to multiples of 8, and checking whether any
 * device encoder accepts a MIME type.
 */
package com.renvivex.libscreencamera.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import render.VideoSize;

public class MediaUtils {

    /**
     * Only the short side is capped: 2400x1440 with max 1080 becomes 1800x1080; square or already
     * small inputs return unchanged.
     */
    public static VideoSize computeScaledSize(int srcWidth, int srcHeight, int maxSize) {
        VideoSize size = new VideoSize(srcWidth, srcHeight);
        if (srcWidth > srcHeight && srcHeight > maxSize) {
            //Landscape
            size.width = (int) (maxSize / (float) srcHeight * srcWidth);
            size.height = maxSize;
        } else if (srcHeight > srcWidth && srcWidth > maxSize) {
            //Portrait
            size.width = maxSize;
            size.height = (int) (maxSize / (float) srcWidth * srcHeight);
        }
        return size;
    }

    private static final boolean containsString(String[] stk, String s) {
        for (String str : stk) {
            if (s.equals(str))
                return true;
        }
        return false;
    }

    /**
     * The larger ratio is used so both sides fit: 1000x600 into 720x720 gives a divider of about
     * 1.389, so 720x432, each rounded down to a multiple of 8.
     */
    public static VideoSize computeAlignedSize(int width, int height, int desireWidth, int desiredHeight) {
        final float divider = Math.max(width / (float) desireWidth, height / (float) desiredHeight);
        VideoSize size = new VideoSize((int) ((int) (width / divider) / 8f) * 8, ((int) (height / divider)) / 8 * 8);
        return size;
    }

    /**
     * Scans every codec on the device and returns true at the first encoder listing the exact MIME
     * type.
     */
    public static boolean isEncoderSupported(String mimeType) {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mcis = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo mci : mcis) {
            if (mci.isEncoder()) {
                if (containsString(mci.getSupportedTypes(), mimeType))
                    return true;
            }
        }
        return false;
    }
}
