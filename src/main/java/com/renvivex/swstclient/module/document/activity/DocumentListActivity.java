/*
 * Lists the phone's documents and casts one to the receiver. A file chosen from the list, from the
 * system picker or from the opening intent goes through cast(). On an IO thread it is resolved to
 * a local path, with picked and shared URIs copied into the cache first, and hashed. Then, on the
 * main thread, it is bound to this screen's HTTP server and an upload request is posted. Replies
 * from the upload logic come back through the bus and only change the status line and the cancel
 * button.
 */
package com.renvivex.swstclient.module.document.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.DocumentAction;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;
import com.renvivex.swstclient.module.base.helper.DocumentHelper;
import com.renvivex.swstclient.module.base.model.MediaFile;
import com.renvivex.swstclient.module.base.util.FileUtil;
import com.renvivex.swstclient.module.document.R;
import com.renvivex.swstclient.module.document.logic.DocumentListLogic;
import com.renvivex.swstclient.module.document.model.UploadParams;
import com.renvivex.swstclient.module.network.util.ServerPortProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import app.AppContext;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists the phone's documents and casts the one chosen (from the list, the system picker or the
 * intent that opened this screen): the receiver fetches it from the phone's HTTP server.
 */
public class DocumentListActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to recognise the picker's answer.
     */
    private static final int REQUEST_PICK = 1;
    /**
     * Key under which the service manager keeps this screen's HTTP server: obtained and started in
     * requestUpload, released in onDestroy.
     */
    private static final String SERVER = "DocumentListActivity/server";
    /**
     * Files bound to the HTTP server that are neither video nor audio are served as plain bytes.
     */
    private static final int FILE_TYPE_DOCUMENT = 3;

    /**
     * Loads the document list; it is registered and removed together with this screen's bus
     * observers.
     */
    private final DocumentListLogic listLogic = new DocumentListLogic();
    private ArrayAdapter<MediaFile> adapter;
    private TextView statusView;
    private View cancelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_list);
        statusView = findViewById(R.id.document_status);
        cancelView = findViewById(R.id.document_cancel);
        // super.getView fills text1 from the item's toString. Both lines are then overwritten,
        // with the file name alone and with its size plus a locale date-time.
        adapter = new ArrayAdapter<MediaFile>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                MediaFile file = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(new File(file.getPath()).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(FileUtil.formatSize(file.getSize())
                        + "  " + DateFormat.getDateTimeInstance().format(new Date(file.getLastModified())));
                return view;
            }
        };
        ListView listView = findViewById(R.id.document_list);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.document_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The path is read on the main thread and the callable only hands it back, so list
            // items take the same pipeline as copied URIs.
            String path = adapter.getItem(position).getPath();
            cast(() -> path);
        });
        findViewById(R.id.document_back).setOnClickListener(v -> finish());
        findViewById(R.id.document_pick).setOnClickListener(
                v -> DocumentHelper.getInstance().openDocumentPicker(this, REQUEST_PICK));
        cancelView.setOnClickListener(v -> {
            // The cancelled status is shown at once, without waiting for the upload logic to
            // answer.
            EventBus.getInstance().post(new SourcedAction<>("FileUploadLogic.action_cancel"));
            showStatus(getString(R.string.document_cast_cancelled), false);
        });

        // Asks for the list, which comes back as ITEM or LIST actions to the subscription in
        // registerObserver.
        EventBus.getInstance().post(new DocumentAction<>(DocumentAction.LOAD));

        // A screen opened with a document URI casts it straight away, copying it into the cache
        // first.
        Uri shared = getIntent().getData();
        if (shared != null) {
            cast(() -> copyToCache(shared));
        }
    }

    @Override
    protected boolean isInPlayMode() {
        return false;
    }

    @Override
    protected void onExitKeyPressed() {
        finish();
    }

    @Override
    protected View getTopBarView() {
        return findViewById(R.id.top_bar);
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        listLogic.registerObserver();
        // ITEM and LIST are both taken as a full list of MediaFile, which replaces what is shown.
        disposables.add(EventBus.observe(DocumentAction.class, DocumentAction.ITEM, DocumentAction.LIST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action -> showFiles((List<MediaFile>) action.getParams())));
        // These four replies from the upload logic only update the status line; see onUploadReply.
        disposables.add(EventBus.observe(SourcedAction.class, "FileUploadLogic.action_server_accept",
                        "FileUploadLogic.action_server_deny", "FileUploadLogic.action_failed",
                        "FileUploadLogic.action_success")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUploadReply));
    }

    @Override
    public void removeObserver() {
        // Undone in the reverse order of registerObserver.
        listLogic.removeObserver();
        super.removeObserver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a URI, does nothing.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picked = data.getData();
            cast(() -> copyToCache(picked));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the picker helper and the server obtained under SERVER.
        DocumentHelper.getInstance().release();
        AppContext.getServiceManager().releaseServer(SERVER);
        super.onDestroy();
    }

    private void showFiles(List<MediaFile> files) {
        // Sorting a copy leaves the list carried by the bus action untouched. Collections.sort
        // uses MediaFile's natural order, and an empty result shows the empty view.
        List<MediaFile> sorted = new ArrayList<>(files);
        Collections.sort(sorted);
        adapter.clear();
        adapter.addAll(sorted);
    }

    /**
     * Finds the file (and its MD5) off the main thread, serves it and asks the receiver to fetch
     * and open it.
     */
    private void cast(Callable<String> path) {
        // fromCallable runs the path supplier on an IO thread, where the cache copy and the MD5
        // are both computed; needOpen 1 asks the receiver to open the file. Any exception from
        // either step reaches the error handler, which shows a generic failure without the cancel
        // button.
        disposables.add(Observable.fromCallable(path)
                .map(filePath -> new UploadParams(filePath, ServerPortProvider.getPort(), 1,
                        FileUtil.getFileMd5(new File(filePath))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::requestUpload,
                        throwable -> showStatus(getString(R.string.unknown_failure), false)));
    }

    private void requestUpload(UploadParams params) {
        String name = new File(params.getFilePath()).getName();
        // The file is bound under its name, and the server started if it is not alive, before the
        // request is posted, so the file is being served when the receiver comes to fetch it.
        AppContext.getServiceManager().obtainServer(SERVER).bindPlayObject(params.getFilePath(), name, FILE_TYPE_DOCUMENT);
        if (!AppContext.getServiceManager().isServerAlive(SERVER)) {
            AppContext.getServiceManager().startServer(SERVER);
        }
        SourcedAction<UploadParams> action = new SourcedAction<>("FileUploadLogic.action_request_upload");
        action.setParams(params);
        EventBus.getInstance().post(action);
        showStatus(getString(R.string.document_cast_sending, name), true);
    }

    private void onUploadReply(SourcedAction action) {
        switch (action.getAction()) {
            // Accept only means the receiver agreed; cancel stays visible until success, denial or
            // failure.
            case "FileUploadLogic.action_server_accept":
                showStatus(getString(R.string.document_cast_accepted), true);
                break;
            case "FileUploadLogic.action_server_deny":
                showStatus(getString(R.string.document_cast_denied), false);
                break;
            case "FileUploadLogic.action_success":
                showStatus(getString(R.string.document_cast_done), false);
                break;
            default:
                // action_failed lands here: its arg2 text is shown when present, otherwise a
                // generic message.
                showStatus(action.getArg2() != null ? action.getArg2() : getString(R.string.unknown_failure), false);
                break;
        }
    }

    private void showStatus(String text, boolean cancelable) {
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies a picked or shared document into this app's cache, under its display name, so that
     * the HTTP server can serve it by path.
     */
    private String copyToCache(Uri uri) {
        // Starts from the URI's last path segment and prefers the provider's DISPLAY_NAME when the
        // query returns a non-null one. Try-with-resources closes the cursor and passes over a
        // null one.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        // getName() keeps only the last path component, so a name like a/b/report.pdf still lands
        // at <cache>/documents/report.pdf.
        String target = new File(new File(getCacheDir(), "documents"), new File(name).getName()).getPath();
        if (!FileUtil.copyUriToFile(uri, target)) {
            // This exception ends the cast pipeline in its error handler.
            throw new IllegalStateException("could not copy " + uri);
        }
        return target;
    }
}
