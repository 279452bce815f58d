package callback;

import com.renvivex.swstclient.module.base.model.MediaFile;

import java.util.List;

/**
 * Hears the file list each time a query adds to it or a refresh changes it.
 */
public interface FileListCallback {
    /**
     * Called with the whole list each time, not only the new files.
     */
    void onFilesLoaded(List<MediaFile> files);
}
