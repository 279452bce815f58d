package com.renvivex.swstclient.module.photo.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.photo.model.Photo;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The phone's photos from the media store, newest first; choosing one opens its preview, which
 * shows it on the receiver.
 */
public class PhotoListActivity extends BaseActivity {

    private final ArrayList<Photo> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        GridView gridView = findViewById(R.id.photo_grid);
        gridView.setEmptyView(findViewById(R.id.photo_empty));
        ArrayAdapter<Photo> adapter = new ArrayAdapter<Photo>(this, R.layout.item_photo, R.id.photo_name) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                ((TextView) item.findViewById(R.id.photo_name)).setText(getItem(position).getName());
                Glide.with(PhotoListActivity.this).load(getItem(position).getUri()).centerCrop()
                        .into((ImageView) item.findViewById(R.id.photo_thumb));
                return item;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) ->
                PhotoActivity.startPhotoPreview(this, new Intent(this, PhotoActivity.class), position, photos));
        findViewById(R.id.photo_back).setOnClickListener(v -> finish());
        ContentResolver resolver = getContentResolver();
        disposables.add(Observable.fromCallable(() -> query(resolver))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    photos.clear();
                    photos.addAll(list);
                    adapter.clear();
                    adapter.addAll(list);
                }));
    }

    private static ArrayList<Photo> query(ContentResolver resolver) {
        ArrayList<Photo> list = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATE_MODIFIED};
        try (Cursor cursor = resolver.query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(new Photo(cursor.getString(1), cursor.getString(2), cursor.getLong(3),
                        ContentUris.withAppendedId(collection, cursor.getLong(0)), cursor.getString(4),
                        cursor.getLong(5) * 1000));
            }
        }
        return list;
    }

    @Override
    protected boolean isInPlayMode() {
        return false;
    }

    @Override
    protected void onExitKeyPressed() {
    }
}
