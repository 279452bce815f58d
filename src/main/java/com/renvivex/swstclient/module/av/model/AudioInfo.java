/*
 * Describes a media store audio item. It reports the audio media type and file type 2, which it
 * also uses as its view type.
 */
package com.renvivex.swstclient.module.av.model;

import android.os.Parcel;
import android.provider.MediaStore;

/**
 * A local audio file; served over HTTP as file type 2.
 */
public class AudioInfo extends MediaInfo {

    @Override
    public int getMediaType() {
        return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    }

    @Override
    public int getFileType() {
        return 2;
    }

    @Override
    public int getViewType() {
        return getFileType();
    }

    /**
     * Parcelable creator: it fills a new AudioInfo through the inherited readFromParcel, so an
     * item passed in a Parcel comes back as audio.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            AudioInfo info = new AudioInfo();
            readFromParcel(info, in);
            return info;
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };
}
