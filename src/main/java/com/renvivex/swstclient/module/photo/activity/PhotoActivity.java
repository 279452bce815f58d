/*
 * Casts a list of photos to the receiver one at a time. The phone previews the current photo and
 * serves its file from its own HTTP server, and the receiver gets an image-cast request with the
 * photo's path, the server's port and its name. Buttons step through the list or turn and zoom the
 * photo; each change is applied to the local preview and sent to the receiver as a command.
 * Receiver replies arrive on the event bus as PhotoActivity.action_receive actions, and they
 * update the status line or close the screen. show() resets rotation and scale, replaces the
 * decoding job and rebinds the server, and it runs on creation and on each step.
 */
package com.renvivex.swstclient.module.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.protocol.BaseResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant.ImageCast;
import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.activity.BaseActivity;
import com.renvivex.swstclient.module.base.api.http.IHttpFactory;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.util.BitmapUtils;
import com.renvivex.swstclient.module.network.util.ServerPortProvider;
import com.renvivex.swstclient.module.photo.model.Photo;

import java.util.ArrayList;

import app.AppContext;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows a photo on the receiver, which fetches it from the phone's HTTP server, and turns and
 * zooms it there; previous and next move through the list it was opened with.
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_PHOTOS = "key_photos";
    public static final String EXTRA_POSITION = "key_position";
    /**
     * Name under which this screen stops, obtains, starts and releases its server at the service
     * manager.
     */
    private static final String SERVER = "PhotoActivity/server";
    /**
     * Files bound to the HTTP server that are neither video nor audio are served as plain bytes.
     */
    private static final int FILE_TYPE_PHOTO = 3;
    /**
     * Zoom doubles up to this value and halves down to 1, so scale only ever takes 1, 2 or 4.
     */
    private static final float MAX_SCALE = 4f;

    private ArrayList<Photo> photos;
    private int position;
    private int rotation;
    private float scale = 1f;
    private ImageView imageView;
    private TextView titleView;
    private TextView statusView;
    /**
     * The decode of the current photo. It is disposed before the next one starts and on destroy,
     * so a late bitmap is not delivered after a newer photo was chosen.
     */
    private Disposable preview;

    /**
     * Opens the preview of photos[position]; intent already names this screen.
     */
    public static void startPhotoPreview(Activity activity, Intent intent, int position, ArrayList<Photo> photos) {
        // onCreate reads these back under the same keys, with the position defaulting to 0.
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        photos = getIntent().getParcelableArrayListExtra(EXTRA_PHOTOS);
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        imageView = findViewById(R.id.photo_image);
        titleView = findViewById(R.id.photo_title);
        statusView = findViewById(R.id.photo_status);
        // All six buttons share onClick, which tells them apart by id.
        for (int id : new int[]{R.id.photo_back, R.id.photo_prev, R.id.photo_next, R.id.photo_rotate,
                R.id.photo_zoom_in, R.id.photo_zoom_out}) {
            findViewById(id).setOnClickListener(this);
        }
        show();
    }

    @Override
    public void registerObserver() {
        super.registerObserver();
        // Handled on the main thread because onReceive sets views and may finish the screen.
        disposables.add(EventBus.observe(ActionEvent.class, "PhotoActivity.action_receive")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onReceive(event.getMessage())));
    }

    @Override
    protected void onDestroy() {
        if (preview != null) {
            preview.dispose();
        }
        AppContext.getServiceManager().releaseServer(SERVER);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.photo_back) {
            onExitKeyPressed();
        } else if (id == R.id.photo_prev && position > 0) {
            position--;
            show();
        } else if (id == R.id.photo_next && position < photos.size() - 1) {
            position++;
            show();
        } else if (id == R.id.photo_rotate) {
            // Each press adds 90 degrees, wrapping 270 back to 0. The preview and the receiver are
            // both given this total angle, not a step.
            rotation = (rotation + 90) % 360;
            imageView.setRotation(rotation);
            ImageRotateBase rotate = new ImageRotateBase();
            rotate.setRotation(rotation);
            send(ImageCast.COMMAND_ID_C2R_ROTATE_IMAGE, rotate);
        } else if (id == R.id.photo_zoom_in || id == R.id.photo_zoom_out) {
            // From 4, zoom in stays at 4 (min of 8 and 4); from 1, zoom out stays at 1.
            scale = id == R.id.photo_zoom_in ? Math.min(scale * 2, MAX_SCALE) : Math.max(scale / 2, 1f);
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            ImageScaleBase zoom = new ImageScaleBase();
            zoom.setScale(scale);
            send(ImageCast.COMMAND_ID_C2R_SCALE_IMAGE, zoom);
        }
    }

    /**
     * Previews the current photo here and asks the receiver to show it, served from this phone.
     */
    private void show() {
        Photo photo = photos.get(position);
        titleView.setText(photo.getName());
        statusView.setText(R.string.photo_sending);
        // A new photo starts upright and unzoomed, so the next rotate or zoom counts from 0
        // degrees and scale 1.
        rotation = 0;
        scale = 1f;
        imageView.setRotation(0);
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        if (preview != null) {
            preview.dispose();
        }
        // Decoding runs on an io thread. On failure the preview is emptied rather than left
        // showing the previous photo.
        preview = Observable.fromCallable(() -> decode(photo.getPath()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageView::setImageBitmap, throwable -> imageView.setImageDrawable(null));

        // The server serves this photo alone, afresh (its Range bookkeeping too).
        IHttpFactory factory = AppContext.getServiceManager();
        factory.stopServer(SERVER);
        factory.obtainServer(SERVER).bindPlayObject(photo, FILE_TYPE_PHOTO);
        factory.startServer(SERVER);
        ImageShowRequest request = new ImageShowRequest();
        request.setUri(photo.getPath());
        // The process-wide port from ServerPortProvider, reserved on its first call and the same
        // on every later one.
        request.setPort(ServerPortProvider.getPort());
        request.setName(photo.getName());
        send(ImageCast.COMMAND_ID_C2R_REQUEST_IMAGE_CAST, request);
    }

    /**
     * The photo sampled down to the screen's size, upright as its EXIF data says.
     */
    private Bitmap decode(String path) {
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        return BitmapUtils.rotateBitmap(bitmap, BitmapUtils.getExifRotation(path));
    }

    private void onReceive(Message message) {
        // Masked to 0 to 255, so a command id byte above 127, which is negative as a Java byte,
        // still matches its constant.
        switch (message.getCommandId() & 0xff) {
            case ImageCast.COMMAND_ID_R2C_RESPONSE_IMAGE_CAST:
                BaseResponse response = (BaseResponse) message;
                // Any result other than 1 is a refusal and shows its reason. Acceptance leaves the
                // sending status until the load result arrives.
                if (response.getResultType() != 1) {
                    statusView.setText(getString(R.string.photo_refused, response.getFailReason()));
                }
                break;
            case ImageCast.COMMAND_ID_R2C_LOAD_RESULT:
                statusView.setText(((BaseResponse) message).getResultType() == 1
                        ? R.string.photo_shown : R.string.photo_load_failed);
                break;
            // The receiver ended the cast itself, so the screen closes without sending an exit
            // command back.
            case ImageCast.COMMAND_ID_R2C_EXIT_IMAGE_CAST:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isInPlayMode() {
        return true;
    }

    /**
     * Ends the photo show on the receiver and closes the preview.
     */
    @Override
    protected void onExitKeyPressed() {
        // The exit command goes to the receiver before the screen closes; the receiver's own exit
        // only closes it.
        AppContext.getMessageSender().sendCommand((byte) ImageCast.COMMAND_TYPE_IMAGE_CAST,
                (byte) ImageCast.COMMAND_ID_C2R_EXIT_IMAGE_CAST);
        finish();
    }

    private static void send(int commandId, Message message) {
        AppContext.getMessageSender().sendMessage((byte) ImageCast.COMMAND_TYPE_IMAGE_CAST, (byte) commandId, message);
    }
}
