/*
 * Runs the photo screens end to end. Two images and a video go into MediaStore through
 * MediaStoreHost, the grid activity is built directly, and a tap on a photo yields the intent for
 * the preview activity. Each preview button is then checked by the message the receiver gets or
 * the bytes it fetches. tearDown uses list, preview and helper, and the test sets all three.
 */
package com.renvivex.swstclient.module.photo;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivex.easiair.protocol.image.ImageRotateBase;
import com.renvivex.easiair.protocol.image.ImageScaleBase;
import com.renvivex.easiair.protocol.image.ImageShowRequest;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.MediaStoreHost;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.photo.activity.PhotoActivity;
import com.renvivex.swstclient.module.photo.activity.PhotoListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

/**
 * The photo job from the start, connected to the stand-in receiver: the list opened as the main
 * menu opens it, a photo shown on the receiver (which fetches it from the phone), turned and
 * zoomed there, the next one shown, and the show ended.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectHelper helper;
    private ActivityController<PhotoListActivity> list;
    private ActivityController<PhotoActivity> preview;

    @After
    public void tearDown() {
        preview.pause().stop().destroy();
        list.destroy();
        helper.tearDown();
    }

    @Test
    public void photoIsShownTurnedAndZoomedOnTheReceiver() throws Exception {
        MediaStoreHost.install();
        byte[] older = bytes(3_000);
        byte[] newer = bytes(70_000);
        MediaStoreHost.addFile("Pictures/beach.jpg", older, "image/jpeg", 1_000);
        MediaStoreHost.addFile("Pictures/city.jpg", newer, "image/jpeg", 2_000);
        // The video is the newest entry, yet the grid is expected to count only the two images.
        MediaStoreHost.addFile("Movies/clip.mp4", bytes(10), "video/mp4", 3_000, 1_000);
        helper = ConnectHelper.connected();
        list = Robolectric.buildActivity(PhotoListActivity.class, new Intent(app, PhotoListActivity.class)).setup();
        GridView grid = list.get().findViewById(R.id.photo_grid);
        await(() -> grid.getAdapter().getCount() == 2);
        // getView builds the row for position 0, which holds the newest image, city.jpg.
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.photo_name);
        assertEquals("city.jpg", name.getText().toString());
        // Position 1 is beach.jpg, the older photo; the click starts the preview, whose intent is
        // taken from the list's started activities.
        grid.performItemClick(null, 1, 1);
        preview = Robolectric.buildActivity(PhotoActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();

        // The show request names the file, and the receiver then fetches its 3_000 bytes from the
        // phone.
        assertEquals("beach.jpg", helper.awaitReceived(ImageShowRequest.class).getName());
        await(() -> helper.receiver.getFetched().size() == 1);
        assertArrayEquals(older, helper.receiver.getFetched().get(0));
        TextView status = preview.get().findViewById(R.id.photo_status);
        await(() -> app.getString(R.string.photo_shown).equals(status.getText().toString()));

        preview.get().findViewById(R.id.photo_rotate).performClick();
        // One rotate tap turns by 90 degrees, and one zoom-in tap asks for scale 2.
        assertEquals(90, helper.awaitReceived(ImageRotateBase.class).getRotation());
        preview.get().findViewById(R.id.photo_zoom_in).performClick();
        assertEquals(2f, helper.awaitReceived(ImageScaleBase.class).getScale(), 0f);

        // From beach.jpg at position 1, prev moves to position 0, so the receiver's second fetch
        // is city.jpg's 70_000 bytes.
        preview.get().findViewById(R.id.photo_prev).performClick();
        await(() -> helper.receiver.getFetched().size() == 2);
        assertArrayEquals(newer, helper.receiver.getFetched().get(1));
        assertEquals("city.jpg", ((TextView) preview.get().findViewById(R.id.photo_title)).getText().toString());

        preview.get().findViewById(R.id.photo_back).performClick();
        // Back sends the receiver a message of command type 9 and id 2, and it also finishes the
        // preview.
        await(() -> helper.receiver.getReceived().stream().anyMatch(m -> m.getCommandType() == 9 && m.getCommandId() == 2));
        assertTrue(preview.get().isFinishing());
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes equal sizes give equal content and the two photos distinct
        // arrays.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
