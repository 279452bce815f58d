/*
 * Holds the common description of a media item (name, file path, duration, size, content URI, an
 * id derived from that URI and a thumbnail path) and flattens it into an Android Parcel.
 * Subclasses supply the media, file and view type codes and rebuild instances through
 * readFromParcel, which must read the fields in exactly the order writeToParcel writes them.
 */
package com.renvivex.swstclient.module.av.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvivex.swstclient.module.base.util.IpUtils;

public abstract class MediaInfo implements Parcelable {
    protected String displayName;
    protected String path;
    protected long duration;
    protected Uri mediaUri;
    //根据mediauri生成的id
    protected String mediaId;

    protected long size;
    protected String thumbnailPath;

    public MediaInfo() {
    }

    public long getDuration() {
        return duration;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public String getMediaId() {
        return mediaId;
    }

    public long getSize() {
        return size;
    }

    public abstract int getMediaType();

    public abstract int getFileType();

    public abstract int getViewType();

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMediaUri(Uri mediaUri) {
        // The id is recomputed from the URI string on every call, so mediaId keeps following
        // mediaUri; a null URI throws NullPointerException here before either field changes.
        this.mediaId = IpUtils.generateId(mediaUri.toString());
        this.mediaUri = mediaUri;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "duration=" + duration +
                ", displayName='" + displayName + '\'' +
                ", path='" + path + '\'' +
                ", mediaUri=" + mediaUri +
                ", mediaId=" + mediaId +
                ", size=" + size +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.path);
        dest.writeLong(this.duration);
        // writeValue tags the URI with its type so readFromParcel can restore it with readValue;
        // reordering any write here without the matching read shifts every later field.
        dest.writeValue(this.mediaUri);
        dest.writeString(this.mediaId);
        dest.writeLong(this.size);
        dest.writeString(this.thumbnailPath);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them and assigns mediaId
     * directly, so the stored id is restored as written rather than regenerated from the URI.
     */
    protected static void readFromParcel(MediaInfo info, Parcel in) {
        info.displayName = in.readString();
        info.path = in.readString();
        info.duration = in.readLong();
        info.mediaUri = (Uri) in.readValue(Uri.class.getClassLoader());
        info.mediaId = in.readString();
        info.size = in.readLong();
        info.thumbnailPath = in.readString();
    }
}
