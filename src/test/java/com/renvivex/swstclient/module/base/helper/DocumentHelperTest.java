package com.renvivex.swstclient.module.base.helper;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.renvivex.swstclient.MediaStoreHost;
import com.renvivex.swstclient.module.base.model.MediaFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The document query keeps office, PDF and text files (by MIME type or by extension) that exist
 * and are not hidden; a refresh adds only the documents added since, ahead of the others.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentHelperTest {

    @After
    public void tearDown() {
        // The helper is a shared instance, so it is released for the next test.
        DocumentHelper.getInstance().release();
    }

    @Test
    public void keepsVisibleDocumentsByTypeOrExtension() throws Exception {
        MediaStoreHost.install();
        byte[] bytes = new byte[10];
        MediaStoreHost.addFile("a/report.pdf", bytes, "application/pdf", 100);
        // With no MIME type, the .xlsx extension is what keeps it.
        MediaStoreHost.addFile("a/sheet.xlsx", bytes, null, 200);
        // With no extension, the PDF MIME type is what keeps it.
        MediaStoreHost.addFile("a/scan", bytes, "application/pdf", 300);
        MediaStoreHost.addFile("a/photo.jpg", bytes, "image/jpeg", 400);
        // It sits under a hidden folder, so it is left out.
        MediaStoreHost.addFile("a/.hidden/secret.pdf", bytes, "application/pdf", 500);
        // The row stays, but the file no longer exists, so it is left out.
        MediaStoreHost.addFile("a/gone.docx", bytes, null, 600).delete();
        // A row without a path is left out.
        addRow(null, 700, 700);
        // Added before the others but modified after them, so it heads the query's order.
        File edited = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a/edited.pdf");
        Files.write(edited.toPath(), bytes);
        addRow(edited.getPath(), 50, 800);

        // The rows are ordered by date modified, newest first.
        List<MediaFile> files = DocumentHelper.getInstance().queryDocuments(null);
        Set<String> names = new TreeSet<>();
        for (MediaFile file : files) {
            names.add(new File(file.getPath()).getName());
        }
        assertEquals(Set.of("edited.pdf", "report.pdf", "scan", "sheet.xlsx"), names);

        // A new document makes the media store refresh the list.
        MediaStoreHost.addFile("a/new.pdf", bytes, "application/pdf", 900);
        // The list returned above is refreshed in place; it is read again, not queried again.
        List<String> order = new ArrayList<>();
        for (MediaFile file : files) {
            order.add(new File(file.getPath()).getName());
        }
        // The new document comes first. The rest follow by date modified: 800, 300, 200, 100.
        assertEquals(List.of("new.pdf", "edited.pdf", "scan", "sheet.xlsx", "report.pdf"), order);
    }

    private static void addRow(String path, long added, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }
}
