/*
 * Finds readable office, PDF and text documents in the device media store and keeps them in one
 * shared list. queryDocuments builds a selection that matches the supported MIME types or file
 * extensions. It creates a CursorLoader once; the loader puts newly found files at the front of
 * the list, removes files that are gone from disk on refresh, and reports the list to the
 * callback. The singleton keeps this list and loader until release clears both. The same MIME
 * table also feeds getExtension and the system document picker.
 */
package com.renvivex.swstclient.module.base.helper;

import callback.FileListCallback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import app.AppContext;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentHelper {
    private static final String DOC_EXTENSION = "doc";
    private static final String DOCX_EXTENSION = "docx";
    private static final String PPT_EXTENSION = "ppt";
    private static final String PPTX_EXTENSION = "pptx";
    private static final String XLS_EXTENSION = "xls";
    private static final String XLSX_EXTENSION = "xlsx";
    private static final String PDF_EXTENSION = "pdf";
    private static final String TXT_EXTENSION = "txt";
    /**
     * Created lazily by getInstance, using the context from AppContext.
     */
    private static DocumentHelper instance;
    /**
     * Built on the first queryDocuments call and kept until release, so later calls do not start
     * another query.
     */
    private CursorLoader queryTask;
    /**
     * One list shared by the loader callbacks, the return value of queryDocuments, and release.
     * Callers get this same object.
     */
    private List<MediaFile> fileList = new ArrayList<>();
    /**
     * Entry i here matches mimeTypes[i]. The last entry closes the LIKE group in queryDocuments.
     */
    String[] supportedExtensions = new String[]{PDF_EXTENSION, DOC_EXTENSION, DOCX_EXTENSION, PPT_EXTENSION,
            PPTX_EXTENSION, TXT_EXTENSION, XLS_EXTENSION, XLSX_EXTENSION};
    /**
     * Filled by initMimeTypes. An extension the platform map does not know leaves null at its
     * index.
     */
    private String[] mimeTypes = new String[supportedExtensions.length];
    /**
     * Reverse lookup for getExtension. A null MIME type becomes a null key, which HashMap accepts.
     */
    private Map<String, String> mimeToExtension = new HashMap<>(8);
    private ContentResolver resolver;

    /**
     * Leaves resolver unset; getInstance uses the Context constructor instead.
     */
    private DocumentHelper() {
        initMimeTypes();
    }

    /**
     * Paths with a hidden component ("/.") are rejected and yield null, as does a null path.
     */
    private File safeFile(String path) {
        if (path != null && path.contains("/.")) {
            return null;
        }
        try {
            return new File(path);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DocumentHelper getInstance() {
        if (instance == null) {
            // Double-checked creation: the lock is taken only while no instance exists yet.
            synchronized (DocumentHelper.class) {
                if (instance == null) {
                    instance = new DocumentHelper(AppContext.getInstance().getContext());
                }
            }
        }
        return instance;
    }

    private DocumentHelper(Context context) {
        resolver = context.getContentResolver();
        initMimeTypes();
    }

    /**
     * Example: for "pdf" it stores the platform's MIME type at index 0 and maps that type back to
     * "pdf".
     */
    private void initMimeTypes() {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        for (int i = 0; i < supportedExtensions.length; i++) {
            mimeTypes[i] = mimeTypeMap.getMimeTypeFromExtension(supportedExtensions[i]);
            mimeToExtension.put(mimeTypes[i], supportedExtensions[i]);
        }
        XLog.debug("DocumentHelper", "support mine type: " + Arrays.toString(mimeTypes));
    }

    private void removeMissingFiles() {
        // Removing an item shifts the later ones left, so the index steps back and the bound
        // shrinks. With [a, b, c] and b missing, b is removed at index 1, index 1 is checked again
        // and holds c, and size drops to 2.
        int size = fileList.size();
        MediaFile mf;
        for (int i = 0; i < size; i++) {
            mf = fileList.get(i);
            if (!new File(mf.getPath()).exists()) {
                fileList.remove(i);
                i--;
                size--;
            }
        }
    }

    /**
     * Clearing the loader lets the next queryDocuments build and start a new one with the callback
     * passed to that call.
     */
    public void release() {
        if (fileList != null) {
            fileList.clear();
        }
        if (queryTask != null) {
            queryTask.release();
            queryTask = null;
        }
    }

    /**
     * 获取文件列表
     *
     * @return List<MediaFile>
     */
    public List<MediaFile> queryDocuments(final FileListCallback callback) {
        Uri sourceUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.MIME_TYPE};
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("(");
        // One slot per MIME type plus one for the date bound, so 9 slots with the eight
        // extensions.
        String[] selectionArgs = new String[mimeTypes.length + 1];
        for (int i = 0; i < mimeTypes.length; i++) {
            selectionBuilder.append(MediaStore.MediaColumns.MIME_TYPE);
            selectionBuilder.append("=? or ");
            selectionArgs[i] = mimeTypes[i];
        }
        // The date placeholder gets "0", so this selection takes every row whose date_added is
        // above zero.
        selectionArgs[mimeTypes.length] = "0";
        // The finished selection reads (mime_type=? or ... or _data like '%.pdf' or ... _data like
        // '%.xlsx') and date_added > ?. A row matches either by MIME type or by file name. The
        // extensions are written into the text rather than bound as arguments.
        for (int i = 0; i < supportedExtensions.length - 1; i++) {
            selectionBuilder.append(MediaStore.MediaColumns.DATA);
            selectionBuilder.append(" like '%.");
            selectionBuilder.append(supportedExtensions[i]);
            selectionBuilder.append("' or ");
        }
        selectionBuilder.append(MediaStore.MediaColumns.DATA);
        selectionBuilder.append(" like '%.");
        selectionBuilder.append(supportedExtensions[supportedExtensions.length - 1]);
        selectionBuilder.append("') and ").append(MediaStore.MediaColumns.DATE_ADDED).append(" > ?");
        String selection = selectionBuilder.toString();
        // Only the first call builds the loader, so only the first call's callback is captured.
        // Callbacks passed later go unused until release resets queryTask.
        if (queryTask == null) {
            queryTask = new CursorLoader(resolver, sourceUri) {
                @Override
                protected void onRefresh() {
                    // A refresh first removes vanished files, then reports the whole list even if
                    // nothing changed.
                    removeMissingFiles();
                    if (callback != null) {
                        callback.onFilesLoaded(fileList);
                    }
                }

                @Override
                protected void onCursorLoaded(Cursor cursor) {
                    File file;
                    int addCount = 0;
                    long lastAdded = 0;
                    // Newer results go ahead of those already listed, in the query's order. The
                    // latest DATE_ADDED of the accepted rows becomes the threshold for the next
                    // incremental query.
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        file = safeFile(path);
                        // A file must exist, be readable, not be hidden and not be a directory. A
                        // null from safeFile skips the row.
                        if (file != null && file.exists() && file.canRead() && !file.isHidden() && !file.isDirectory()) {
                            MediaFile mf = new MediaFile();
                            mf.setPath(path);
                            // The size comes from the media store row, while the modification time
                            // is read from the file on disk.
                            long file_size = cursor.getLong(cursor
                                    .getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                            mf.setLastModified(file.lastModified());
                            mf.setSize(file_size);
                            fileList.add(addCount, mf);
                            lastAdded = Math.max(lastAdded, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)));
                            queryTask.setLastAddedTime(lastAdded);
                            addCount++;
                        }
                    }
                    // The callback fires only when this load added at least one file.
                    if (addCount > 0 && callback != null) {
                        callback.onFilesLoaded(fileList);
                    }
                }
            };
            // The arguments are set before query so the nine placeholders get bound. The null
            // projection asks for all columns, sorted newest-modified first.
            queryTask.setSelectionArgs(selectionArgs);
            queryTask.query(null, selection, MediaStore.MediaColumns.DATE_MODIFIED + " desc");
        }
        if (fileList == null) {
            fileList = new ArrayList<>();
            Cursor cursor = null;
            try {
                // Runs a synchronous query on the calling thread. A SecurityException leaves
                // cursor null, and the list stays empty.
                cursor = resolver.query(sourceUri, projection, selection, selectionArgs, MediaStore.MediaColumns.DATE_MODIFIED + " desc");
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                int addCount = 0;
                File file;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    file = safeFile(path);
                    if (file != null && file.exists() && file.canRead() && !file.isHidden() && !file.isDirectory()) {
                        MediaFile mf = new MediaFile();
                        mf.setPath(path);
                        long file_size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));
                        mf.setLastModified(file.lastModified());
                        mf.setSize(file_size);
                        fileList.add(mf);
                        if (addCount == 0) {
                            // Records the first accepted file's modification time, converted to
                            // seconds, as the last-added time.
                            queryTask.setLastAddedTime(file.lastModified() / 1000);
                        }
                        addCount++;
                    }
                }
                cursor.close();
            }
        }
        // Returns the same list the loader keeps updating, so callers see its later additions and
        // removals.
        return fileList;
    }

    /**
     * Returns null for a MIME type outside the supported set.
     */
    public String getExtension(String mineType) {
        return mimeToExtension.get(mineType);
    }


    public void notifyPicChanged(Uri uri) {
        XLog.debug("DEVLOG", "refreshPic: " + uri);
        // A null observer argument notifies every observer registered for the URI.
        AppContext.getInstance().getContext().getContentResolver().notifyChange(uri, null);
    }

    public void openDocumentPicker(Activity activity, int requestCode) {
        Intent picIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        picIntent.setType("*/*");
        picIntent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(picIntent, requestCode);
    }
}
