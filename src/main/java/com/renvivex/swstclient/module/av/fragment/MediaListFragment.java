/*
 * Lists one media store collection, newest first, in a grid whose column count, collection, item
 * type, request code and thumbnail come from a subclass. onCreateView builds the grid and an
 * adapter, then starts the query on the io scheduler and swaps the rows into the adapter on the
 * main thread. Tapping an item opens the player for it. The disposables container is shared with
 * subclasses so that their background loads are dropped together with the query when the view goes
 * away.
 */
package com.renvivex.swstclient.module.av.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvivex.swstclient.module.av.R;
import com.renvivex.swstclient.module.av.activity.AVActivity;
import com.renvivex.swstclient.module.av.model.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A list of the phone's videos or audio from the media store, newest first; choosing one opens
 * the player, which plays it on the receiver.
 */
abstract class MediaListFragment<T extends MediaInfo> extends Fragment {

    /**
     * Cleared in onDestroyView so that no late query or thumbnail result touches views that no
     * longer exist.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until onCreateView runs, so subclasses must check it before changing the columns.
     */
    protected GridView gridView;

    /** The media store collection listed. */
    protected abstract Uri getCollection();

    /**
     * Called once per cursor row, so each list entry is a new object.
     */
    protected abstract T newInfo();

    /** The request code the list screen reads the player's result under. */
    protected abstract int getRequestCode();

    /**
     * Read when the view is built; a subclass that changes it later must apply it to gridView
     * itself.
     */
    protected abstract int getColumns();

    /** Shows the item's picture in the row. */
    protected abstract void bindThumbnail(ImageView view, T info);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        gridView = view.findViewById(R.id.media_grid);
        gridView.setNumColumns(getColumns());
        gridView.setEmptyView(view.findViewById(R.id.media_empty));
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(inflater.getContext(), R.layout.item_media, R.id.media_name) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The base adapter inflates or reuses the row and puts the item's toString() into
                // media_name; the next lines overwrite that with the display name.
                View item = super.getView(position, convertView, parent);
                T info = getItem(position);
                ((TextView) item.findViewById(R.id.media_name)).setText(info.getDisplayName());
                ((TextView) item.findViewById(R.id.media_info)).setText(formatDuration(info.getDuration())
                        + "  " + Formatter.formatFileSize(getContext(), info.getSize()));
                // Runs on every bind, including recycled rows, so the subclass must replace
                // whatever picture a reused row still shows.
                bindThumbnail(item.findViewById(R.id.media_thumb), info);
                return item;
            }
        };
        gridView.setAdapter(adapter);
        // The item is taken from the adapter by position, and the request code tells the calling
        // screen which list opened the player.
        gridView.setOnItemClickListener((parent, item, position, id) ->
                AVActivity.startActivityForMedia(requireActivity(), adapter.getItem(position), getRequestCode()));
        ContentResolver resolver = inflater.getContext().getContentResolver();
        // Until the result arrives the grid is empty, so the empty view shows.
        disposables.add(Observable.fromCallable(() -> query(resolver))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Clearing before adding replaces the whole list, so loading again does not
                    // duplicate rows.
                    adapter.clear();
                    adapter.addAll(list);
                }));
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear disposes the current work but keeps the container usable, so a view created again
        // can add new subscriptions.
        disposables.clear();
        super.onDestroyView();
    }

    private List<T> query(ContentResolver resolver) {
        List<T> list = new ArrayList<>();
        // The order here fixes the cursor indexes 0 to 4 read in the loop below.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE};
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = resolver.query(getCollection(), projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            // A null cursor from the resolver gives an empty list instead of an error.
            while (cursor != null && cursor.moveToNext()) {
                T info = newInfo();
                // The item's content URI is the collection URI with the row id appended, for
                // example id 42 gives the collection URI followed by /42.
                info.setMediaUri(ContentUris.withAppendedId(getCollection(), cursor.getLong(0)));
                info.setDisplayName(cursor.getString(1));
                info.setPath(cursor.getString(2));
                info.setDuration(cursor.getLong(3));
                info.setSize(cursor.getLong(4));
                list.add(info);
            }
        }
        return list;
    }

    private static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not capped at 59: 3725000 ms is 3725 s, which gives 62 and 5, so "62:05".
        // 45000 ms gives "00:45". Locale.ROOT keeps the digits ASCII.
        return String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
