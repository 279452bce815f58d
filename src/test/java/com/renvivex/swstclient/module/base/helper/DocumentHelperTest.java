package com.renvivex.swstclient.module.base.helper;

import static org.junit.Assert.assertEquals;

import com.renvivex.swstclient.MediaStoreHost;
import com.renvivex.swstclient.module.base.model.MediaFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * The document query keeps office, PDF and text files (by MIME type or by extension) that exist
 * and are not hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentHelperTest {

    @After
    public void tearDown() {
        DocumentHelper.getInstance().release();
    }

    @Test
    public void keepsVisibleDocumentsByTypeOrExtension() throws Exception {
        MediaStoreHost.install();
        byte[] bytes = new byte[10];
        MediaStoreHost.addFile("a/report.pdf", bytes, "application/pdf", 100);
        MediaStoreHost.addFile("a/sheet.xlsx", bytes, null, 200);
        MediaStoreHost.addFile("a/scan", bytes, "application/pdf", 300);
        MediaStoreHost.addFile("a/photo.jpg", bytes, "image/jpeg", 400);
        MediaStoreHost.addFile("a/.hidden/secret.pdf", bytes, "application/pdf", 500);
        MediaStoreHost.addFile("a/gone.docx", bytes, null, 600).delete();

        Set<String> names = new TreeSet<>();
        for (MediaFile file : DocumentHelper.getInstance().queryDocuments(null)) {
            names.add(new File(file.getPath()).getName());
        }
        assertEquals(Set.of("report.pdf", "scan", "sheet.xlsx"), names);
    }
}
