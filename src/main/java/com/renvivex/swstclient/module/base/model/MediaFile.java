/*
 * Holds a file's path, last-modified time and size as plain settable fields. compareTo orders by
 * lastModified descending. Files with equal times compare as 0, whatever their paths.
 */
package com.renvivex.swstclient.module.base.model;

/**
 * A local file found in the media store; sorted newest (last modified) first.
 */
public class MediaFile implements Comparable<MediaFile> {

    private String path;
    private long lastModified;
    private long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int compareTo(MediaFile other) {
        // The arguments are swapped to get descending order: a file modified at 200 sorts before
        // one modified at 100.
        return Long.compare(other.lastModified, lastModified);
    }
}
