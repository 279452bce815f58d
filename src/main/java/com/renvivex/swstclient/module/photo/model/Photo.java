/*
 * Holds one photo's metadata (name, path, size, URI, MIME-like type, date and a lookup key) and
 * lets it travel between Android components as a Parcelable. The full constructor derives the key
 * from the name through IpUtils.toKey. Parcel round trips go through writeToParcel and
 * readFromParcel, which must handle the same fields in the same order.
 */
package com.renvivex.swstclient.module.photo.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvivex.swstclient.module.base.util.IpUtils;

public class Photo implements Parcelable {
    private String name;

    private String path;
    private Long size;
    private Uri uri;
    private String type;

    private long date;
    /**
     * The full constructor sets this from the name; a parcel restores it as written rather than
     * computing it again.
     */
    private String key;

    /**
     * Leaves every field unset, so the key stays null until setKey or readFromParcel supplies it.
     */
    public Photo() {}

    protected Photo(Parcel in) {
        readFromParcel(in);
    }

    public Photo(String name, String path, Long size, Uri uri, String type, long date) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.uri = uri;
        this.type = type;
        this.date = date;
        // Computed once here; a later setName does not update the key, so call setKey as well if
        // the two must stay in step.
        this.key = IpUtils.toKey(name);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    public Long getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Fields are read in the order writeToParcel writes them (name, path, size, uri, type, date,
     * key); reordering either method alone mixes up the values.
     */
    public void readFromParcel(Parcel in) {
        name = in.readString();
        path = in.readString();
        // readValue pairs with writeValue so a null size survives the round trip, which
        // writeLong/readLong could not carry.
        size = (Long) in.readValue(Long.class.getClassLoader());
        uri = in.readParcelable(Uri.class.getClassLoader());
        type = in.readString();
        date = in.readLong();
        key = in.readString();
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // The key is left out of this text.
        return "Photo{" +
                "mName='" + name + '\'' +
                ", mPath='" + path + '\'' +
                ", mSize=" + size +
                ", mUri=" + uri +
                ", type='" + type + '\'' +
                ", mDate=" + date +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeValue(size);
        dest.writeParcelable(uri, flags);
        dest.writeString(type);
        dest.writeLong(date);
        dest.writeString(key);
    }
}
