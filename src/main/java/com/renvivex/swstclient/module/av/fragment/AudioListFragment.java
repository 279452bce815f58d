/*
 * Lists the external audio collection from the media store in one column. It fills in the hooks of
 * MediaListFragment, and every row shows the same audio icon instead of a picture. Choosing a row
 * opens the player with the audio request code.
 */
package com.renvivex.swstclient.module.av.fragment;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renvivex.swstclient.module.av.R;
import com.renvivex.swstclient.module.av.activity.AVListActivity;
import com.renvivex.swstclient.module.av.model.AudioInfo;

/**
 * The phone's audio files, as a list.
 */
public class AudioListFragment extends MediaListFragment<AudioInfo> {

    public static AudioListFragment newInstance() {
        return new AudioListFragment();
    }

    @Override
    protected Uri getCollection() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected AudioInfo newInfo() {
        return new AudioInfo();
    }

    @Override
    protected int getRequestCode() {
        return AVListActivity.REQUEST_AUDIO;
    }

    @Override
    protected int getColumns() {
        // One column, so audio shows as plain rows and never as a grid.
        return 1;
    }

    @Override
    protected void bindThumbnail(ImageView view, AudioInfo info) {
        // The icon is the same for every row, so nothing is loaded in the background and a reused
        // row is simply reset.
        view.setImageResource(R.drawable.icon_audio_tips);
    }
}
