/*
 * Drives the document screens end to end against the receiver that ConnectHelper connects. Files
 * go into MediaStore through MediaStoreHost before connecting, and the list activity is built from
 * the intent its launcher starts. Each test then checks what the receiver received or fetched,
 * along with the text shown on screen. Helpers turn taps into list-item clicks and poll, through
 * ConnectHelper.await, for list rows, the status line, started activities and transfer-state
 * messages. Each test assigns helper and may set screen. tearDown closes the list screen, releases
 * the DocumentHelper singleton and tears the connection down, so nothing carries into the next
 * test.
 */
package com.renvivex.swstclient.module.document;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivex.easiair.protocol.LcxServerResponse;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.file.FileTransferMessage;
import com.renvivex.easiair.protocol.file.FileUploadRequest;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.MediaStoreHost;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.activity.NotifyActivity;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.SourcedAction;
import com.renvivex.swstclient.module.base.helper.DocumentHelper;
import com.renvivex.swstclient.module.base.model.MediaFile;
import com.renvivex.swstclient.module.base.util.FileUtil;
import com.renvivex.swstclient.module.document.activity.DocumentListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import io.reactivex.observers.TestObserver;
import launcher.DocumentLauncher;

/**
 * The document jobs from the start, connected to the stand-in receiver: the list, casting a
 * document, and a file the receiver shares.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * The application whose shadow records started activities, which awaitStarted takes from and
     * which gives the cache directory used for offered and picked files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectHelper helper;
    /**
     * The list screen opened by openList, kept so tearDown can pause, stop and destroy it; it
     * stays null in tests that never open the list.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any addFile call in the test body.
        MediaStoreHost.install();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // DocumentHelper is a singleton that outlives the test instance, so it is released here
        // before the next test builds its own state.
        DocumentHelper.getInstance().release();
        helper.tearDown();
    }

    @Test
    public void listShowsTheDocumentsNewestFirst() throws Exception {
        // The last argument sets the order: new.txt at 2_000 is expected above old.pdf at 1_000,
        // although it is added second.
        MediaStoreHost.addFile("docs/old.pdf", bytes(10), "application/pdf", 1_000);
        MediaStoreHost.addFile("docs/new.txt", bytes(20), "text/plain", 2_000);
        helper = ConnectHelper.connected();
        ListView list = openList().findViewById(R.id.document_list);
        // The adapter fills after the screen opens, so the test polls for both rows before reading
        // them.
        await(() -> list.getAdapter().getCount() == 2);
        assertTrue(((MediaFile) list.getAdapter().getItem(0)).getPath().endsWith("new.txt"));
        assertTrue(((MediaFile) list.getAdapter().getItem(1)).getPath().endsWith("old.pdf"));
    }

    @Test
    public void castMakesTheReceiverFetchEachDocument() throws Exception {
        // Different sizes give different seeded content, so each fetched array can be matched to
        // its own file.
        byte[] notes = bytes(500);
        byte[] content = bytes(2500);
        MediaStoreHost.addFile("docs/notes.txt", notes, "text/plain", 2_000);
        File file = MediaStoreHost.addFile("docs/plan.pdf", content, "application/pdf", 1_000);
        // With 1000-byte ranges the 500-byte notes file fits in one range, while the 2500-byte
        // plan spans three (1000, 1000, 500).
        helper = ConnectHelper.connected("--range-size", "1000");
        // Newest first, so position 0 holds notes.txt (2_000) and position 1 plan.pdf (1_000).
        Activity activity = openList();
        // The one-range document first: the next document's first range starts at the same byte.
        castAt(activity, 0);
        // The first document must be fully fetched before the second cast, so the fetched list
        // fills in cast order and index 1 is plan.pdf.
        await(() -> helper.receiver.getFetched().size() == 1);
        assertArrayEquals(notes, helper.receiver.getFetched().get(0));
        castAt(activity, 1);

        await(() -> helper.receiver.getFetched().size() == 2);
        assertArrayEquals(content, helper.receiver.getFetched().get(1));
        // Each cast sends one FileUploadRequest; skip(1) passes over the one for notes.txt and
        // takes the second, for plan.pdf.
        FileUploadRequest request = (FileUploadRequest) helper.receiver.getReceived().stream()
                .filter(m -> m instanceof FileUploadRequest).skip(1).findFirst().get();
        assertEquals("plan.pdf", request.getName());
        assertEquals(1, request.getOpen());
        // The request carries the MD5 of the file's bytes, compared with FileUtil's digest of the
        // same file.
        assertEquals(FileUtil.getFileMd5(file), request.getMd5());
        awaitStatus(activity, activity.getString(R.string.document_cast_done));
    }

    @Test
    public void documentPickedInTheSystemPickerIsCast() throws Exception {
        byte[] content = bytes(700);
        // The picked document is written under the app's cache directory and handed back to the
        // activity as a file URI.
        File picked = new File(app.getCacheDir(), "picked/agenda.pptx");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), content);
        helper = ConnectHelper.connected();
        Activity activity = openList();
        activity.findViewById(R.id.document_pick).performClick();
        // The pick button starts an activity for a result; its intent is checked before a result
        // is fed back.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(8, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);

        // Delivering RESULT_OK with the file's URI runs the activity's result handling, which
        // casts the file without any list tap.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> !helper.receiver.getFetched().isEmpty());
        assertArrayEquals(content, helper.receiver.getFetched().get(0));
        assertEquals("agenda.pptx", helper.received(FileUploadRequest.class).getName());
    }

    @Test
    public void denyAndFailGiveTheirMessages() throws Exception {
        MediaStoreHost.addFile("docs/plan.pdf", bytes(100), "application/pdf", 1_000);
        // The receiver starts out denying uploads, so the first cast should end with the denied
        // text.
        helper = ConnectHelper.connected("--upload", "deny");
        Activity activity = openList();
        castFirst(activity);
        awaitStatus(activity, activity.getString(R.string.document_cast_denied));

        // The command switches the same receiver to failing uploads; the second cast then puts the
        // file's name into the cannot-open text.
        helper.receiver.command("upload fail");
        castFirst(activity);
        awaitStatus(activity, "The receiver cannot open plan.pdf");
        // Neither the denied nor the failed upload leads the receiver to fetch any bytes.
        assertTrue(helper.receiver.getFetched().isEmpty());
    }

    @Test
    public void sharedFileIsSavedAfterAccept() throws Exception {
        // The receiver's name is expected as the title of the share prompt.
        helper = ConnectHelper.connected("--name", "Board");
        byte[] content = bytes(5000);
        File offered = new File(app.getCacheDir(), "minutes.docx");
        Files.write(offered.toPath(), content);
        // The receiver offers a file by its local path, and the app answers by starting the prompt
        // activity that awaitPrompt builds.
        helper.receiver.command("offer " + offered.getPath());

        Activity prompt = awaitPrompt().get();
        assertEquals("Board", ((TextView) prompt.findViewById(R.id.notify_title)).getText().toString());
        assertEquals(app.getString(R.string.document_transfer_notify),
                ((TextView) prompt.findViewById(R.id.notify_content)).getText().toString());
        // Accepting leads the receiver to get a FileTransferMessage with state 2, which the next
        // line waits for before the saved file is looked up.
        prompt.findViewById(R.id.notify_ok).performClick();

        await(() -> shareState(2));
        // The saved copy is found in MediaStore Downloads by display name; the DATA column gives
        // the file path and RELATIVE_PATH the folder.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{"minutes.docx"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Download/ScreenShare/File", cursor.getString(1));
            assertArrayEquals(content, Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
    }

    @Test
    public void declineTellsTheReceiverAndAWithdrawnShareSaysSo() throws Exception {
        helper = ConnectHelper.connected();
        File offered = new File(app.getCacheDir(), "photo.png");
        Files.write(offered.toPath(), bytes(300));
        // The same file is offered with an extra photo argument; the withdrawn text checked below
        // is the photo string.
        helper.receiver.command("offer " + offered.getPath() + " photo");
        ActivityController<? extends Activity> prompt = awaitPrompt();
        // Declining reaches the receiver as a FileTransferMessage with state 0.
        prompt.get().findViewById(R.id.notify_cancel).performClick();
        await(() -> shareState(0));
        // The first prompt is destroyed before the second offer, leaving a single prompt open.
        prompt.pause().stop().destroy();

        helper.receiver.command("offer " + offered.getPath() + " photo");
        prompt = awaitPrompt();
        helper.receiver.command("withdraw");
        // Withdrawing makes the app start the prompt activity again; that intent is handed to the
        // open prompt through newIntent.
        prompt.newIntent(awaitStarted());
        TextView content = prompt.get().findViewById(R.id.notify_content);
        // The content switches to the withdrawn text in red, and the cancel button is hidden,
        // leaving nothing to decline.
        assertEquals(app.getString(R.string.photo_transfer_cancel), content.getText().toString());
        assertEquals(app.getColor(R.color.common_color_red), content.getCurrentTextColor());
        assertEquals(View.GONE, prompt.get().findViewById(R.id.notify_cancel).getVisibility());
        prompt.pause().stop().destroy();
    }

    @Test
    public void lcxAddressRequestGetsTheReceiversReply() throws Exception {
        helper = ConnectHelper.connected();
        // The observer subscribes before the request is posted, so a reply that comes back quickly
        // is not missed.
        TestObserver<SourcedAction> replies = EventBus.observe(SourcedAction.class,
                "FileUploadLogic.action_response_lcx_ip").test();
        // Posting the request action makes the app ask the receiver; the reply returns as an
        // action whose params hold the LcxServerResponse.
        EventBus.getInstance().post(new SourcedAction<>("FileUploadLogic.action_request_lcx_ip"));
        await(() -> replies.valueCount() == 1);
        assertTrue(replies.values().get(0).getParams() instanceof LcxServerResponse);
        Message request = helper.receiver.getReceived().stream().filter(m -> m.getCommandType() == 11).findFirst().get();
        assertEquals(4, request.getCommandId());
    }

    /** Opens the list from the main menu's launcher, as the system would start it. */
    private Activity openList() {
        // The launcher only asks for the activity to start; the started intent is then taken from
        // the application's queue and built through create, start and resume.
        DocumentLauncher.open();
        screen = Robolectric.buildActivity(DocumentListActivity.class, awaitStarted()).setup();
        return screen.get();
    }

    private void castFirst(Activity activity) {
        castAt(activity, 0);
    }

    private void castAt(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.document_list);
        // Waits until the adapter has a row at the position, since the list fills after the screen
        // opens.
        await(() -> list.getAdapter().getCount() > position);
        // Clicks the row through the ListView's shadow, which calls the item-click listener as a
        // tap would.
        shadowOf(list).performItemClick(position);
    }

    private void awaitStatus(Activity activity, String text) {
        TextView status = activity.findViewById(R.id.document_status);
        // Polls because the status text changes in later callbacks, not right after the click.
        await(() -> text.equals(status.getText().toString()));
    }

    private ActivityController<NotifyActivity> awaitPrompt() {
        // Builds the prompt from the next intent the app starts, so it must be called after
        // whatever makes the app start NotifyActivity.
        return Robolectric.buildActivity(NotifyActivity.class, awaitStarted()).setup();
    }

    private Intent awaitStarted() {
        // A one-slot array lets the lambda keep the intent it read; each poll takes an intent off
        // the queue, so the one returned is consumed.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private boolean shareState(int state) {
        // True once the receiver has received any FileTransferMessage with this state, including
        // messages from earlier in the test.
        return helper.receiver.getReceived().stream()
                .anyMatch(m -> m instanceof FileTransferMessage && ((FileTransferMessage) m).getState() == state);
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content depend only on the size, so two calls
        // with the same size return equal arrays.
        new Random(size).nextBytes(bytes);
        return bytes;
    }
}
