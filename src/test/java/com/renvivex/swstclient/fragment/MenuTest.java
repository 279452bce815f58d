/*
 * Tests the main menu's function tiles: first FunctionInfo's filtering of a single JSON entry by
 * platform bit and screen class, then the live grid after connecting to a StandInReceiver
 * configured through ConnectHelper's arguments. Most tests create a helper, connected or not, and
 * read the grid through titles(), which idles the main looper before each read so pending UI work
 * lands. tap() clicks a tile found by its title. ClickThrottle is reset around every test, and any
 * helper left is torn down in tearDown. The web app test also starts a StandInTranslationServer
 * and points AppConfig's translation URL at it.
 */
package com.renvivex.swstclient.fragment;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.ClientWebAppStatusChange;
import com.renvivex.receiver.StandInTranslationServer;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.activity.SharedWebAppWebActivity;
import com.renvivex.swstclient.http.TranslationHttpClient;
import com.renvivex.swstclient.model.FunctionInfo;
import com.renvivex.swstclient.module.av.activity.AVListActivity;
import com.renvivex.swstclient.module.base.util.ClickThrottle;
import com.renvivex.swstclient.module.camera.activity.CameraActivity;
import com.renvivex.swstclient.module.controller.activity.ControllerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The main menu against the stand-in receiver, as a user meets it once connected: the tiles of the
 * receiver's type that it offers and switches on, the screens they open, the licence gate, and
 * the receiver's shared web apps with their sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private ConnectHelper helper;

    /** The clock starts again with each test: no tap of another test counts as a double tap. */
    @Before
    public void setUp() {
        ClickThrottle.reset();
    }

    @After
    public void tearDown() {
        ClickThrottle.reset();
        // Null when the test built no helper or already tore it down itself, as the menu test does
        // before its last check.
        if (helper != null) {
            helper.tearDown();
        }
    }

    @Test
    public void functionEntryIsKeptForItsReceiverTypesOnly() throws Exception {
        // platform 0b0100 is the bit 1 << 2; name and drawable are resource names, resolved to the
        // app's resource ids.
        JSONObject entry = new JSONObject().put("name", "function_media").put("drawable", "ic_function_media")
                .put("platform", 0b0100).put("action", SharedWebAppWebActivity.class.getName())
                .put("id", "av_list_entrance").put("commandType", 8);

        // Bit 2 matches the entry's platform, so the entry is kept and every field resolves.
        FunctionInfo info = new FunctionInfo(entry, 1 << 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.function_media), info.getName());
        assertEquals(R.drawable.ic_function_media, info.getIcon());
        assertEquals(R.id.av_list_entrance, info.getIdHash());
        assertEquals(SharedWebAppWebActivity.class, info.getActivityClass());
        // Bit 1 does not match 0b0100, so the constructor throws PlatFormNotSupportException.
        assertNotKept(entry, 1 << 1);
        // put changes entry in place; with the matching bit again, only the action that names no
        // class makes it throw.
        assertNotKept(entry.put("action", "com.example.NoSuchScreen"), 1 << 2);
    }

    @Test
    public void menuShowsTheReceiverTypesTilesAndFollowsItsSwitches() throws Exception {
        // With these settings the menu is expected to show all six tiles, in the order of the
        // names below.
        helper = new ConnectHelper("--type", "1", "--touchable", "0");
        // Before connecting the menu is hidden, so titles() reads none.
        assertTrue(titles().isEmpty());
        helper.connect(ConnectHelper.PIN);
        List<String> all = names(R.string.function_media, R.string.function_photo, R.string.function_document,
                R.string.function_camera, R.string.function_controller, R.string.function_desktop);
        await(() -> titles().equals(all));

        // A switch the receiver pushes removes its tile, and restores it.
        helper.receiver.command("feature 8 0");
        // Switch 8 off drops the media tile, the first one; sublist 1 to 6 keeps the other five in
        // order.
        await(() -> titles().equals(all.subList(1, 6)));
        helper.receiver.command("feature 8 1");
        await(() -> titles().equals(all));

        // The session ends: the menu goes, the connect screen stays.
        helper.receiver.command("disconnect");
        // titles() reads nothing while the grid is not shown, so an empty list means the menu is
        // hidden.
        await(() -> titles().isEmpty());

        // Closing the screen lets its tiles go: nothing is left watching the registration state.
        helper.tearDown();
        // Cleared so tearDown does not tear the helper down a second time.
        helper = null;
        assertFalse(AppConfig.getInstance().serverRegisteredLiveData.hasObservers());
    }

    @Test
    public void tileOpensItsScreenWithItsExtras() throws Exception {
        // Granted before connecting, so tapping media is expected to open the list without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        helper = ConnectHelper.connected("--touchable", "0");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        tap(R.string.function_controller);
        // Robolectric records the started intent but does not launch the screen, so the tap's
        // intent is read here.
        Intent controller = app.getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
        // A missing extra would read as the default 0 and fail this check.
        assertEquals(1, controller.getIntExtra("key_mode", 0));
        assertEquals(AppConfig.getInstance().getControllerPattern(), controller.getIntExtra("key_pattern", 0));

        tap(R.string.function_media);
        Intent media = app.getNextStartedActivity();
        assertEquals(AVListActivity.class.getName(), media.getComponent().getClassName());
        // The media tile opens the list for video, with a video pattern of 1.
        assertTrue(media.getBooleanExtra("key_is_video", false));
        assertEquals(1, media.getIntExtra("key_video_pattern", 0));
    }

    @Test
    public void receiverThatSellsFunctionsGatesTheOthersToThePurchaseGuide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With a licence required, the test expects camera to open its screen and photo to be sent
        // to the purchase guide.
        helper = ConnectHelper.connected("--functions", "6,7,22", "--license-required", "1");
        // A touch receiver: no remote control or desktop tiles.
        await(() -> titles().equals(names(R.string.function_media, R.string.function_photo,
                R.string.function_document, R.string.function_camera)));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        tap(R.string.function_camera);
        assertEquals(CameraActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        tap(R.string.function_photo);
        // No screen starts for photo; the guide is checked on the main activity's fragments
        // instead.
        assertNull(app.getNextStartedActivity());
        FragmentManager fragments = ((FragmentActivity) helper.main.get()).getSupportFragmentManager();
        await(() -> fragments.findFragmentByTag("PurchaseGuideFragment") != null);
        assertFalse(AppConfig.getInstance().isLicensed());
    }

    @Test
    public void webAppTilesOpenTheirSessionsScreen() throws Exception {
        // Serves one translation key; start(0) returns the port it listens on, used in the URL.
        StandInTranslationServer translations = new StandInTranslationServer("webapp.board.name=Whiteboard");
        // Set before connecting, so names are looked up on this server.
        AppConfig.getInstance().setTranslationServerUrl("http://127.0.0.1:" + translations.start(0));
        try {
            // Two web apps: quiz:Quiz gives an id and a name, board gives only an id.
            helper = ConnectHelper.connected("--webapps", "quiz:Quiz,board");
            // The name the receiver gives, else the translation service's.
            await(() -> titles().containsAll(List.of("Quiz", "Whiteboard")));
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

            // Without a session the tile does nothing; a session start with auto opens the app.
            tap("Quiz");
            assertNull(app.getNextStartedActivity());
            helper.receiver.command("session start quiz auto");
            // The auto flag makes the app start the screen by itself, with no tap.
            await(() -> app.peekNextStartedActivity() != null);
            Intent intent = app.getNextStartedActivity();
            AppSessionStartedNotification session = (AppSessionStartedNotification) intent.getSerializableExtra("session_notification");
            // Robolectric only records the intent, so the screen is built from it here to check
            // what it loads.
            ActivityController<SharedWebAppWebActivity> screen = Robolectric.buildActivity(SharedWebAppWebActivity.class, intent).setup();
            // The web view is the first child of the content view.
            WebView webView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(session.getUrl(), shadowOf(webView).getLastLoadedUrl());
            // Opening the session also tells the receiver that the client entered it.
            assertEquals(ClientWebAppStatusChange.STATUS_ENTER, helper.awaitReceived(ClientWebAppStatusChange.class).getStatus());

            // The stop closes it; with a running session the tile opens it again.
            helper.receiver.command("session stop quiz");
            // The stop finishes the screen; its pause, stop and destroy are then run through the
            // controller.
            await(() -> screen.get().isFinishing());
            screen.pause().stop().destroy();
            // Started again without auto, so the screen opens only when the tile is tapped.
            helper.receiver.command("session start quiz");
            // Waits until the receiver has recorded a LEAVE status from the app.
            await(() -> helper.receiver.getReceived().stream().anyMatch(m -> m instanceof ClientWebAppStatusChange
                    && ((ClientWebAppStatusChange) m).getStatus() == ClientWebAppStatusChange.STATUS_LEAVE));
            // Waits for the tile to be enabled before tapping it.
            await(() -> tile("Quiz").isEnabled());
            tap("Quiz");
            assertEquals(SharedWebAppWebActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
            // A key the server does not serve comes back through onError, not as an empty map.
            assertEquals("No translations in response", translate("webapp.quiz.name").get("error"));
        } finally {
            // Stopped in finally, so the server ends even when an assertion fails.
            translations.stop();
        }
    }

    /** The titles of the menu's tiles on screen, in order; none while the menu is hidden. */
    private List<String> titles() {
        // Lets posted UI work and delays up to 600 ms run before reading, so the grid shows the
        // latest state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView grid = helper.root.findViewById(R.id.menu_function_recycler_view);
        List<String> titles = new ArrayList<>();
        // isShown() in the loop condition makes a hidden grid read as no titles; only laid-out
        // children are read.
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_multifun_title)).getText().toString());
        }
        return titles;
    }

    /** The title view of the tile with this title. */
    private TextView tile(String title) {
        int index = titles().indexOf(title);
        RecyclerView grid = helper.root.findViewById(R.id.menu_function_recycler_view);
        // The index in titles() is the same child index in the grid.
        return grid.getChildAt(index).findViewById(R.id.tv_multifun_title);
    }

    private void tap(int title) {
        tap(RuntimeEnvironment.getApplication().getString(title));
    }

    private void tap(String title) {
        int index = titles().indexOf(title);
        // Fails with the title when the tile is not on screen, before any click.
        assertTrue(title + " not on screen", index >= 0);
        ((RecyclerView) helper.root.findViewById(R.id.menu_function_recycler_view)).getChildAt(index).performClick();
        // Runs the click's posted work, so a started screen or fragment is seen by the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(int... ids) {
        List<String> names = new ArrayList<>();
        for (int id : ids) {
            names.add(RuntimeEnvironment.getApplication().getString(id));
        }
        return names;
    }

    private static void assertNotKept(JSONObject entry, int platform) {
        try {
            new FunctionInfo(entry, platform);
            // Reached only when the constructor accepted the entry.
            fail("kept for platform " + platform);
        } catch (FunctionInfo.PlatFormNotSupportException expected) {
        }
    }

    /** The translations for one key, or {"error": message}. */
    private static Map<String, String> translate(String key) {
        // An AtomicReference lets the callback set the result from whatever thread it runs on
        // while await polls it.
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        TranslationHttpClient.getInstance().fetchTranslations(Arrays.asList(key), new TranslationHttpClient.TranslationCallback() {
            @Override
            public void onSuccess(Map<String, String> translations) {
                result.set(translations);
            }

            @Override
            public void onError(String error) {
                // An error becomes a one-entry map under the key error, which callers check for.
                result.set(Map.of("error", error));
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }
}
