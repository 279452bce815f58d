package com.renvivex.swstclient.module.base.helper;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.renvivex.log.loglib.XLog;

/**
 * Queries a content Uri and hands the cursor to onCursorLoaded; then, whenever the content
 * changes, calls onRefresh and queries again for the rows added since the last added time, which
 * fills the last selection argument.
 */
public abstract class CursorLoader {

    private static final String TAG = "CursorLoader";

    private final ContentResolver resolver;
    private final Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private long lastAddedTime;
    private ContentObserver observer;

    public CursorLoader(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    protected abstract void onRefresh();

    protected abstract void onCursorLoaded(Cursor cursor);

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    public void setLastAddedTime(long lastAddedTime) {
        this.lastAddedTime = lastAddedTime;
    }

    /**
     * Runs the query now, on the calling thread, and watches the Uri for changes.
     */
    public void query(String[] projection, String selection, String sortOrder) {
        this.projection = projection;
        this.selection = selection;
        this.sortOrder = sortOrder;
        load();
        // The observer is made and registered only once. Later calls only change the query and run
        // it again.
        if (observer == null) {
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    onRefresh();
                    load();
                }
            };
            resolver.registerContentObserver(uri, true, observer);
        }
    }

    private void load() {
        // The array is cloned so the caller's copy keeps its own last value. Only the clone's last
        // element is overwritten, with lastAddedTime.
        String[] args = selectionArgs == null ? null : selectionArgs.clone();
        if (args != null && args.length > 0) {
            args[args.length - 1] = String.valueOf(lastAddedTime);
        }
        // The cursor is closed as soon as onCursorLoaded returns, so it must not be kept past that
        // call. A null cursor is skipped without a callback.
        try (Cursor cursor = resolver.query(uri, projection, selection, args, sortOrder)) {
            if (cursor != null) {
                onCursorLoaded(cursor);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            XLog.error(TAG, "query " + uri + " failed: " + e);
        }
    }

    /**
     * Stops the refreshes. A later query registers a new observer.
     */
    public void release() {
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
    }
}
