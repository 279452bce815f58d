package com.renvivex.swstclient.util;

import android.os.Parcelable;

import com.jalmezo.module_quickshare.model.AudioEntity;
import com.jalmezo.module_quickshare.model.BaseShareEntity;
import com.jalmezo.module_quickshare.model.PhotoEntity;
import com.jalmezo.module_quickshare.model.VideoEntity;
import com.renvivex.swstclient.module.av.model.AudioInfo;
import com.renvivex.swstclient.module.av.model.MediaInfo;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.photo.model.Photo;

/**
 * Turns an item shared from another app (the quick-share module's entities) into the models of the
 * photo preview and the media player.
 */
public final class QuickShareConverter {

    private QuickShareConverter() {
    }

    /**
     * The photo takes its fields straight from the entity, in the constructor's order.
     */
    public static Photo toPhoto(PhotoEntity entity) {
        return new Photo(entity.getDisplayName(), entity.getPath(), entity.getSize(), entity.getUri(),
                entity.getMimeType(), entity.getDateAdded());
    }

    /**
     * entity is a VideoEntity or an AudioEntity.
     */
    public static MediaInfo toMedia(Parcelable entity) {
        MediaInfo media;
        // Anything that is not a VideoEntity is cast to AudioEntity, so any other type throws
        // ClassCastException.
        if (entity instanceof VideoEntity) {
            media = new VideoInfo();
            media.setDuration(((VideoEntity) entity).getDuration());
        } else {
            media = new AudioInfo();
            media.setDuration(((AudioEntity) entity).getDuration());
        }
        // Both entity types must also be BaseShareEntity for the common fields below.
        BaseShareEntity shared = (BaseShareEntity) entity;
        media.setDisplayName(shared.getDisplayName());
        media.setPath(shared.getPath());
        media.setSize(shared.getSize());
        media.setMediaUri(shared.getUri());
        return media;
    }
}
