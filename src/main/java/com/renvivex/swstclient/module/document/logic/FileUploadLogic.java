/*
 * Handles the file-transfer side of the server connection: it sends upload, cancel and relay-info
 * requests to the server, turns the server's replies into bus actions, and runs the incoming
 * file-share dialog. Server messages arrive as "FileUploadLogic.action_receive" bus actions, and
 * dispatchMessage routes each one by command id. A share request posts a dialog action. The
 * dialog's buttons either send a refusal or run handleAllowShare, which connects a FileClient,
 * sends the accept reply and reports the final save state back to the server. sharedModelName is
 * written when a share request arrives and read when that request is later cancelled.
 */
package com.renvivex.swstclient.module.document.logic;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import callback.SaveCallback;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.FileTransfer;
import com.renvivex.easiair.protocol.file.FileTransferMessage;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.module.base.activity.NotifyActivity;
import com.renvivex.swstclient.module.base.component.BaseComponent;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.Action;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;
import com.renvivex.swstclient.module.base.component.params.NotifyParams;
import com.renvivex.swstclient.module.base.helper.DocumentHelper;
import com.renvivex.swstclient.module.base.util.DeviceUtils;
import com.renvivex.swstclient.module.base.util.FileUtil;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.module.document.R;
import com.renvivex.swstclient.module.document.model.UploadParams;

import transfer.FileClient;

import app.AppContext;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public class FileUploadLogic extends BaseComponent {

    /**
     * Log tag for general messages; the share flow logs under its own "MARK_SHARE" tag so its
     * numbered steps can be followed in order.
     */
    private static final String TAG = "File upload";

    /**
     * State sent in the reply to a share request; handleAllowShare sends STATE_ACCEPTED after its
     * client connects, and sendRefuseMessage sends STATE_REFUSED.
     */
    public static final int STATE_REFUSED = 0;
    public static final int STATE_ACCEPTED = 1;

    /**
     * Model name from the most recent share request, kept so the cancel notice in
     * cancelShareRequest can name the same device; it is null until a request has arrived.
     */
    public String sharedModelName;

    /**
     * Accepts a share by receiving the file locally: it resolves a target, builds a FileClient for
     * the server's port and file size, then connects and replies on a new thread. The save
     * callback reports the outcome back to the server with sendShareStatus and closes the client.
     * A target that cannot be resolved is reported as a failure at once, before any client is
     * made.
     */
    @SuppressLint("CheckResult")
    private void handleAllowShare(final FileTransferMessage message) {
        String ip = AppContext.getConnectionManager().getServerInfo().getIp();
        // The file name comes Base64-encoded, and the decoded bytes are read with the platform
        // default charset. The reply built later echoes the still-encoded name.
        String fileName = new String(Base64.decode(message.getFileName(), Base64.DEFAULT));
        XLog.debug("MARK_SHARE", "4. handle allow branch, serverIp: " + ip
                + " fileName: " + fileName + " fileSize: " + message.getFileSize() + " init FileClient");

        Object file = getFileTargetUri(message.getSource(), fileName);

        // A null target means the name was missing or rejected, so the server is sent the failure
        // state and no connection is opened.
        if(file == null) {
            sendShareStatus(false, message);
            return;
        }
        final FileClient client = AppContext.getConnectionManager().createFileClient(ip, message.getServerPort(),
                file, message.getFileSize());
        final SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void onSaveError(Exception e) {
                XLog.debug("MARK_SHARE", "6. onSaveError---e: " + Log.getStackTraceString(e)
                        + "\ndisconnect from server");
                sendShareStatus(false, message);
                // Disconnect follows the status message on both outcomes, so the server learns the
                // result before the transfer link closes.
                client.disconnect();

                // The callback can run on the worker thread (see the connect filter below), and
                // toasts need the main looper, so they are posted to it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showFailure(AppContext.getApp().getContext(), R.string.string_mark_share_save_failed);
                    }
                });
            }

            @Override
            public void onSaveFinished(Object saveFile) {
                XLog.debug("MARK_SHARE", "6. onSaveFinished---file: " + saveFile
                        + "\ndisconnect from server");
                sendShareStatus(true, message);
                client.disconnect();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showSuccess(AppContext.getApp().getContext(), R.string.string_mark_share_save_succeed);
                    }
                });

                // Tells the document helper that the external image store changed, so lists built
                // from it can refresh after the save.
                DocumentHelper.getInstance().notifyPicChanged(MediaStore.Images.Media.getContentUri("external"));
            }
        };
        client.setSaveCallback(saveCallback);
        // Connect off the main thread; once connected, tell the server which port to send to
        Observable.just(client)
                .observeOn(Schedulers.newThread())
                .filter(new Predicate<FileClient>() {
                    @Override
                    public boolean test(FileClient fileClient) {
                        // A client that cannot connect ends the share as a failed save does.
                        if (!fileClient.connect()) {
                            saveCallback.onSaveError(new IOException("file client connect failed"));
                            return false;
                        }
                        return true;
                    }
                })
                .doOnNext(new Consumer<FileClient>() {
                    @Override
                    public void accept(FileClient fileClient) {
                        // The accept reply carries this device's IP and the port the FileClient
                        // got, which the server needs before it can push the file.
                        final FileTransferMessage response = new FileTransferMessage();
                        response.setState(STATE_ACCEPTED);
                        response.setClientIp(DeviceUtils.intToIp(DeviceUtils.getIpAddress()));
                        response.setClientPort(client.getPort());
                        response.setFileName(message.getFileName());
                        response.setSource(message.getSource());
                        AppContext.getMessageSender().sendMessage((byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER, (byte) FileTransfer.COMMAND_ID_C2R_ACCEPT_FILE_SHARE, response);
                        XLog.debug("MARK_SHARE", "6. file client connect succeed, send response to server. response content: "
                                + response.toString());
                    }
                })
                .subscribe();
    }

    /**
     * Builds the save target for an incoming file, or returns null for a name that cannot be
     * saved. Only the last path part of the name is kept, so "a/b/pic.jpg" becomes "pic.jpg" and
     * "../x" becomes "x". An empty result, "." or ".." is rejected.
     */
    private Object getFileTargetUri(int fileSource, String fileName){
        XLog.debug(TAG, "getFileTargetUri fileSource: " + fileSource + " name: " + fileName);
        if (fileName == null) {
            return null;
        }
        fileName = new File(fileName).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            XLog.error(TAG, "invalid file name: " + fileName);
            return null;
        }
        Object file;
        // Spaces are removed from the storage root, so "My Storage" becomes "MyStorage" before a
        // subfolder is added.
        String path = AppContext.getApp().getStoragePath().replace(" ", "");
        //source document ,form file save; source photo,form picture save
        if (fileSource == 102) {
            file = FileUtil.createDownloadUri(fileName, path + File.separator + "File");
        }else {
            file = FileUtil.createImageUri(fileName, path + File.separator + "Image");
        }
        return file;
    }

    /**
     * Maps a result code to a bus action: -102 posts the deny action, 1 posts accept, and any
     * other code posts a failure whose second argument is the server's reason, or the generic
     * unknown-failure text when the reason is empty.
     */
    private void handleUploadResult(int resultType, String reason) {
        switch (resultType) {
            case -102:
                EventBus.getInstance().post(new SourcedAction<>("FileUploadLogic.action_server_deny"));
                break;
            case 1:
                EventBus.getInstance().post(new SourcedAction<>("FileUploadLogic.action_server_accept"));
                break;
            default:
                final Action failedAction = new SourcedAction<>("FileUploadLogic.action_failed");
                if (TextUtils.isEmpty(reason)) {
                    failedAction.setArg2(AppContext.getApp().getContext().getString(R.string.unknown_failure));
                } else {
                    failedAction.setArg2(reason);
                }
                EventBus.getInstance().post(failedAction);
                break;
        }
    }

    /**
     * Builds the failure action for an upload result other than 1. For -105 the text is always the
     * closed-by-server string, whatever the reason says. For -100 the action is posted with no
     * text set. Any other code uses the reason, or the unknown-failure text when the reason is
     * empty.
     */
    private void handleUploadFailure(int resultType, String reason) {
        final Action failedAction = new SourcedAction<>("FileUploadLogic.action_failed");
        switch (resultType) {
            case -105:
                failedAction.setArg2(AppContext.getApp().getContext().getString(R.string.close_by_server));
                EventBus.getInstance().post(failedAction);
                break;
            case -100:
                EventBus.getInstance().post(failedAction);
                break;
            default:
                if (TextUtils.isEmpty(reason)) {
                    failedAction.setArg2(AppContext.getApp().getContext().getString(R.string.unknown_failure));
                } else {
                    failedAction.setArg2(reason);
                }
                EventBus.getInstance().post(failedAction);
                break;
        }
    }

    /**
     * Each command id implies the concrete message type, so the casts rely on the sender pairing
     * them correctly. Ids not listed here are ignored without a log.
     */
    private void dispatchMessage(Message message) {
        byte commandId = message.getCommandId();
        XLog.debug(TAG, "FileTransferLogic handle receive action: " + commandId);
        if (FileTransfer.COMMAND_ID_R2C_RESPONSE_UPLOAD_FILE == commandId) {
            handleUploadResponse((BaseResponse) message);
        } else if (FileTransfer.COMMAND_ID_R2C_REPORT_AUTHORITY_RESULT == commandId) {
            handleBaseResponse((BaseResponse) message);
        } else if (FileTransfer.COMMAND_ID_R2C_RESPONSE_LCX_INFO == commandId) {
            handleLcxResponse((LcxServerResponse) message);
        } else if(FileTransfer.COMMAND_ID_R2C_REQUEST_FILE_SHARE == commandId) {
            showShareRequest((FileTransferMessage) message);
        }
    }

    private void showShareRequest(final FileTransferMessage message){
        XLog.debug("MARK_SHARE", "1. receive share request,share file info: "
                + message.toString() + " show notification to choice");
        // When the app is in the background, a system notification is shown as well. The dialog
        // action below is posted in either case, so it is waiting when the user returns.
        if(!DeviceUtils.isAppInForeground(AppContext.getApp().getContext())) {
            XLog.debug("MARK_SHARE", "app not on foreground, show");
            AppContext.getNotifier().setNotifyType(2);
            AppContext.getNotifier().setNotifyAction(2);
            AppContext.getNotifier().showNotification(AppContext.getApp().getContext().getString(
                    R.string.document_transfer_notify));
        }

        Action action = new SourcedAction<>("FileUploadLogic.action_file_share_request");

        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button sends the server a reply.
        NotifyParams params = new NotifyParams();
        params.setCancelable(false);
        params.setModelName(message.getModelName());

        sharedModelName = message.getModelName();

        int fileSource = message.getSource();
        // Source 101 maps to dialog type 2 with the photo text, and 102 to type 3 with the
        // document text. Any other source is logged and shown as a photo request.
        if (101 == fileSource) {//source photo
            params.setType(2);
            params.setContent(AppContext.getApp().getContext()
                    .getString(R.string.photo_transfer_notify));
        } else if (102 == fileSource) {//source document
            params.setContent(AppContext.getApp().getContext()
                    .getString(R.string.document_transfer_notify));
            params.setType(3);
        }else {//illegal source
            XLog.error(TAG, "unknown source===" + fileSource);
            params.setType(2);
            params.setContent(AppContext.getApp().getContext()
                    .getString(R.string.photo_transfer_notify));
        }

        params.setButtonListener(new NotifyActivity.ButtonListener() {
            @Override
            public void onCancelClicked() {
                XLog.debug("MARK_SHARE", "3. cancel button clicked, refuse share to here");
                sendRefuseMessage(message);
                // Both buttons reset the notifier the same way after replying, so the next request
                // starts from the same notifier state.
                AppContext.getNotifier().setNotifyType(1);//Reset notify state
                AppContext.getNotifier().setNotifyAction(2);//Reset notify state
            }

            @Override
            public void onOkClicked() {
                XLog.debug("MARK_SHARE", "3. ok button clicked, allow share to this device");
                handleAllowShare(message);
                AppContext.getNotifier().setNotifyType(1);//Reset notify state
                AppContext.getNotifier().setNotifyAction(2);//Reset notify state
            }
        });
        action.setParams(params);
        EventBus.getInstance().post(action);
    }

    /**
     * Replaces the open share dialog with a cancellation notice by posting the same request action
     * with type 1 and red text. The action's first argument picks the wording: 101 gives the photo
     * text, and any other value gives the document text. The model name shown is the one stored by
     * the last showShareRequest.
     */
    private void cancelShareRequest(SourcedAction sourcedAction) throws Exception{
        //Reset notify state
        AppContext.getNotifier().setNotifyAction(2);

        Action action = new SourcedAction<>("FileUploadLogic.action_file_share_request");
        NotifyParams params = new NotifyParams();
        params.setType(1);
        params.setModelName(sharedModelName);
        params.setContentColor(AppContext.getApp()
                .getContext().getResources().getColor(R.color.common_color_red));

        String defaultString = AppContext.getApp().getContext()
                .getString(R.string.document_transfer_cancel);

        if(sourcedAction.getArg1() == 101) {
            defaultString = AppContext.getApp().getContext()
                    .getString(R.string.photo_transfer_cancel);
        }
        params.setContent(defaultString);
        params.setCancelable(false);
        action.setParams(params);
        EventBus.getInstance().post(action);
    }

    /**
     * Reports the final save result by changing the state of the original request message and
     * sending it back: 2 on success and 3 on failure. Every other field stays as the server sent
     * it.
     */
    private void sendShareStatus(boolean success, FileTransferMessage fileMessage) {
        fileMessage.setState(success ? 2 : 3);
        AppContext.getMessageSender().sendMessage(
                (byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
                (byte) FileTransfer.COMMAND_ID_C2R_ACCEPT_FILE_SHARE, fileMessage);
    }

    /**
     * The refusal is a new message that holds only the refused state and the source, unlike the
     * accept reply, which also sends IP, port and name.
     */
    private void sendRefuseMessage(FileTransferMessage message) {
        final FileTransferMessage response = new FileTransferMessage();
        response.setState(STATE_REFUSED);
        response.setSource(message.getSource());
        AppContext.getMessageSender().sendMessage((byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
                (byte) FileTransfer.COMMAND_ID_C2R_ACCEPT_FILE_SHARE, response);
        XLog.debug("MARK_SHARE", "4. handle refuse branch, send refuse message: "
                + response.toString());
    }

    private void sendLcxIpRequest() {
        AppContext.getMessageSender().sendCommand((byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
                (byte) FileTransfer.COMMAND_ID_C2R_REQUEST_LCX_INFO);
    }

    /**
     * Sends the upload request. The file name is the text after the last '/', so "/sdcard/x/a.fit"
     * gives "a.fit", and a path with no '/' gives the whole path, since lastIndexOf returns -1.
     */
    private void sendUploadRequest(String filePath, int serverPort, int needOpen, String md5) {
        final FileUploadRequest request = new FileUploadRequest();
        request.setUri(filePath);
        request.setPort(serverPort);
        request.setOpen(needOpen);
        request.setMd5(md5);
        request.setName(filePath.substring(filePath.lastIndexOf('/') + 1));
        AppContext.getMessageSender().sendMessage((byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
                (byte) FileTransfer.COMMAND_ID_C2R_REQUEST_UPLOAD_FILE, request);
    }

    private void handleBaseResponse(BaseResponse response) {
        handleUploadResult(response.getResultType(), response.getFailReason());
    }

    /**
     * Relay server info is not handled here; it is passed on unchanged as the action's params for
     * whoever listens on the bus.
     */
    private void handleLcxResponse(LcxServerResponse response) {
        final Action action = new SourcedAction<>("FileUploadLogic.action_response_lcx_ip");
        action.setParams(response);
        EventBus.getInstance().post(action);
    }

    /**
     * Only result 1 counts as success. Every other code is logged and turned into a failure action
     * by handleUploadFailure.
     */
    private void handleUploadResponse(BaseResponse response) {
        int resultType = response.getResultType();
        if (1 == resultType) {
            EventBus.getInstance().post(new SourcedAction<>("FileUploadLogic.action_success"));
        } else {
            XLog.error(TAG, "upload fail: " + response.getFailReason());
            handleUploadFailure(resultType, response.getFailReason());
        }
    }

    /**
     * Subscribes to five bus actions and adds each Disposable to mCompositeDisposable, so the
     * shared removal path in the base component ends them all together. Cancel and relay-info
     * requests become server commands, received messages go to dispatchMessage, upload requests
     * become sendUploadRequest calls, and share cancels go to cancelShareRequest.
     */
    @Override
    public void registerObserver() {
        String[] cancelActions = {
                "FileUploadLogic.action_cancel",
        };
        final Disposable cancelDisposable = createDefaultObservable(SourcedAction.class, cancelActions)
                .subscribe(new Consumer<SourcedAction>() {
                    @Override
                    public void accept(SourcedAction action) throws Exception {
                        // Cancel sends a bare command with no payload, so it does not name a
                        // specific upload.
                        AppContext.getMessageSender().sendCommand((byte) FileTransfer.COMMAND_TYPE_FILE_TRANSFER,
                                (byte) FileTransfer.COMMAND_ID_C2R_CANCEL_FILE_UPLOAD);
                    }
                });
        mCompositeDisposable.add(cancelDisposable);
        String[] receiveActions = {
                "FileUploadLogic.action_receive",
        };
        final Disposable receiveDisposable = createDefaultObservable(SourcedAction.class, receiveActions)
                .subscribe(new Consumer<SourcedAction>() {
                    @Override
                    public void accept(SourcedAction action) throws Exception {
                        dispatchMessage(action.getMessage());
                    }
                });
        mCompositeDisposable.add(receiveDisposable);
        String[] uploadActions = {
                "FileUploadLogic.action_request_upload",
        };
        final Disposable uploadDisposable = createDefaultObservable(SourcedAction.class, uploadActions)
                .subscribe(
                        createDefaultParamsConsumer(new Consumer<SourcedAction<UploadParams>>() {
                            @Override
                            public void accept(SourcedAction<UploadParams> action) throws Exception {
                                UploadParams request = action.getParams();
                                sendUploadRequest(request.getFilePath(), request.getServerPort(), request.getNeedOpen(), request.getMd5());
                            }
                        }));
        mCompositeDisposable.add(uploadDisposable);
        String[] lcxIpActions = {
                "FileUploadLogic.action_request_lcx_ip",
        };
        final Disposable lcxIpDisposable = createDefaultObservable(SourcedAction.class, lcxIpActions)
                .subscribe(new Consumer<SourcedAction>() {
                    @Override
                    public void accept(SourcedAction action) throws Exception {
                        sendLcxIpRequest();
                    }
        });
        mCompositeDisposable.add(lcxIpDisposable);
        String[] cancelSharedRequest = {"FileUploadLogic.action_cancel_share_request",};

        final Disposable cancelSharedRequestDisposable = createDefaultObservable(SourcedAction.class,
                cancelSharedRequest)
                .subscribe(action -> {
                    cancelShareRequest(action);
        });
        mCompositeDisposable.add(cancelSharedRequestDisposable);
    }

}
