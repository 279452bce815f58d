/*
 * Lists the external video collection in one column or two, depending on a pattern stored in the
 * arguments. setPattern can change the pattern while the fragment runs. Each row first shows a
 * placeholder and then a frame loaded on the io scheduler. A path tag on the view keeps a late
 * frame out of a row that has since been reused for another video.
 */
package com.renvivex.swstclient.module.av.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renvivex.swstclient.module.av.R;
import com.renvivex.swstclient.module.av.activity.AVListActivity;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.base.util.BitmapUtils;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The phone's videos, as a list (pattern 0) or a grid (pattern 1).
 */
public class VideoListFragment extends MediaListFragment<VideoInfo> {

    private static final String KEY_PATTERN = "key_pattern";
    /**
     * The size asked of BitmapUtils.loadBitmap for each frame.
     */
    private static final int THUMBNAIL_SIZE = 240;

    /**
     * getColumns maps PATTERN_LIST to 1 column and any other value to 2.
     */
    private int pattern;

    public static VideoListFragment newInstance(int pattern) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PATTERN, pattern);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setPattern changes only this field, so after recreation the pattern given to newInstance
        // applies again.
        pattern = requireArguments().getInt(KEY_PATTERN);
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
        // Before onCreateView the grid does not exist yet; the new count is picked up when the
        // view is built.
        if (gridView != null) {
            gridView.setNumColumns(getColumns());
        }
    }

    @Override
    protected int getColumns() {
        return pattern == AVListActivity.PATTERN_LIST ? 1 : 2;
    }

    @Override
    protected Uri getCollection() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected VideoInfo newInfo() {
        return new VideoInfo();
    }

    @Override
    protected int getRequestCode() {
        return AVListActivity.REQUEST_VIDEO;
    }

    /**
     * A frame of the video, taken off the main thread and kept in BitmapUtils' cache.
     */
    @Override
    protected void bindThumbnail(ImageView view, VideoInfo info) {
        // The placeholder also covers a reused row until its own frame arrives.
        view.setImageResource(R.drawable.icon_video_tips);
        // The tag records which file this view shows now; rebinding the view for another video
        // replaces it.
        view.setTag(info.getPath());
        // With Maybe, a null bitmap completes without a value, and the error consumer swallows
        // failures; in both cases the placeholder stays.
        disposables.add(Maybe.fromCallable(() -> BitmapUtils.loadBitmap(info.getPath(), THUMBNAIL_SIZE, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // Drops a frame that finishes after its view was rebound to another video.
                    if (info.getPath().equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }, throwable -> { }));
    }
}
