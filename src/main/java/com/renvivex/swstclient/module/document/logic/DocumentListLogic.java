package com.renvivex.swstclient.module.document.logic;

import io.reactivex.functions.Consumer;

import callback.FileListCallback;

import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.DocumentAction;
import com.renvivex.swstclient.module.base.helper.DocumentHelper;
import com.renvivex.swstclient.module.base.model.MediaFile;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Component that loads the document list on a LOAD action and reports each item as it arrives,
 * then the whole list.
 */
public class DocumentListLogic extends BaseComponent {

    private DocumentHelper helper;
    // Set while a load thread is running, so a second load request is skipped
    private static volatile boolean loading = false;

    private void loadDocuments() {
        if (helper == null) {
            helper = DocumentHelper.getInstance();
        }
        // The flag is static, so one running load blocks loads from every instance. It is set
        // here, before the thread starts, so a load requested back to back is skipped.
        if (loading) {
            return;
        }
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // Items are posted one by one through the callback while the query runs. The
                // sorted list is posted only after the query finishes: a copy, since the helper's
                // list goes on changing when the files do.
                List data = new ArrayList<>(helper.queryDocuments(new FileListCallback() {
                    @Override
                    public void onFilesLoaded(List<MediaFile> files) {
                        Action<Object> action = new DocumentAction<>(DocumentAction.ITEM);
                        action.setParams(files);
                        EventBus.getInstance().post(action);
                    }
                }));

                // Collections.sort needs the elements to be mutually comparable and throws on a
                // null list. Either failure would leave loading set to true.
                Collections.sort(data);

                Action<List<Object>> action = new DocumentAction<>(DocumentAction.LIST);
                action.setParams(data);
                EventBus.getInstance().post(action);
                // Cleared only on the normal path, so an exception above blocks every later load.
                loading = false;
            }
        }.start();
    }

    @Override
    public void registerObserver() {
        String[] actions = {
                DocumentAction.LOAD,
        };
        final Disposable loadDisposable = createDefaultObservable(DocumentAction.class, actions)
                .subscribe(
                        new Consumer<DocumentAction>() {
                            @Override
                            public void accept(DocumentAction documentAction) throws Exception {
                                loadDocuments();
                            }
                        });
        mCompositeDisposable.add(loadDisposable);
    }

    @Override
    public void removeObserver() {
        super.removeObserver();
        // Cleared here so the next load fetches the helper instance again.
        helper = null;
    }



}
