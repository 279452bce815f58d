/*
 * Starts the document list from the application context rather than from an activity.
 */
package launcher;

import android.content.Context;
import android.content.Intent;

import com.renvivex.swstclient.module.document.activity.DocumentListActivity;

import app.AppContext;

/**
 * Opens the document list.
 */
public class DocumentLauncher {

    public static void open() {
        Context context = AppContext.getInstance().getContext();
        // A non-activity context has no task to start into, so NEW_TASK is required.
        context.startActivity(new Intent(context, DocumentListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
