/*
 * Carries a texture's id, width, height and target as immutable ints that can be sent through a
 * Parcel. writeToParcel and the protected Parcel constructor must keep the same field order (id,
 * width, height, target), because the values are written and read by position. CREATOR rebuilds
 * instances through that constructor.
 */
package com.serenegiant.glutils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class TextureWrapper implements Parcelable {
    public final int textureId;

    public final int textureWidth;
    public final int textureHeight;

    public final int textureTarget;


     public TextureWrapper(int textureId, int textureWidth, int  textureHeight, int textureTarget) {
        this.textureId = textureId;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textureTarget = textureTarget;
     }

    @Override
    public int describeContents() {
        // Returns 0 because only ints are written and no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textureId);
        dest.writeInt(textureWidth);
        dest.writeInt(textureHeight);
        dest.writeInt(textureTarget);
    }

    protected TextureWrapper(@NonNull Parcel in) {
        this.textureId = in.readInt();
        this.textureWidth = in.readInt();
        this.textureHeight = in.readInt();
        this.textureTarget = in.readInt();
    }

    public static final Creator<TextureWrapper> CREATOR = new Creator<TextureWrapper>() {
        @Override
        public TextureWrapper createFromParcel(Parcel source) {
            return new TextureWrapper(source);
        }

        @Override
        public TextureWrapper[] newArray(int size) {
            // The elements start as null; this only allocates the array for the framework to fill.
            return new TextureWrapper[size];
        }
    };
}
