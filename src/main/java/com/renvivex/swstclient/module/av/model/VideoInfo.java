/*
 * Describes a media store video item. It reports the video media type and file type 1, which it
 * also uses as its view type.
 */
package com.renvivex.swstclient.module.av.model;

import android.os.Parcel;
import android.provider.MediaStore;

/**
 * A local video; served over HTTP as file type 1.
 */
public class VideoInfo extends MediaInfo {

    @Override
    public int getMediaType() {
        return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    @Override
    public int getFileType() {
        return 1;
    }

    @Override
    public int getViewType() {
        return getFileType();
    }

    /**
     * Parcelable creator: it fills a new VideoInfo through the inherited readFromParcel, so an
     * item passed in a Parcel comes back as video.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            VideoInfo info = new VideoInfo();
            readFromParcel(info, in);
            return info;
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
