package com.renvivex.swstclient.fragment;

import static com.renvivex.swstclient.ConnectHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renvivex.easiair.protocol.sharedwebapp.AppSessionStartedNotification;
import com.renvivex.easiair.protocol.sharedwebapp.ClientWebAppStatusChange;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppInfoDTO;
import com.renvivex.easiair.protocol.sharedwebapp.WebAppListResponse;
import com.renvivex.receiver.StandInTranslationServer;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.activity.SharedWebAppWebActivity;
import com.renvivex.swstclient.http.TranslationHttpClient;
import com.renvivex.swstclient.model.FunctionInfo;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.SharedWebappAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.TestObserver;

/**
 * What the main menu rests on, against the stand-in receiver: which functions the receiver offers,
 * licenses and switches off, and its shared web apps with their sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private ConnectHelper helper;

    @After
    public void tearDown() {
        if (helper != null) {
            helper.tearDown();
        }
    }

    @Test
    public void functionEntryIsKeptForItsReceiverTypesOnly() throws Exception {
        JSONObject entry = new JSONObject().put("name", "function_media").put("drawable", "ic_function_media")
                .put("platform", 0b0100).put("action", SharedWebAppWebActivity.class.getName())
                .put("id", "av_list_entrance").put("commandType", 8);

        FunctionInfo info = new FunctionInfo(entry, 1 << 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.function_media), info.getName());
        assertEquals(R.drawable.ic_function_media, info.getIcon());
        assertEquals(R.id.av_list_entrance, info.getIdHash());
        assertEquals(SharedWebAppWebActivity.class, info.getActivityClass());
        assertNotKept(entry, 1 << 1);
        assertNotKept(entry.put("action", "com.example.NoSuchScreen"), 1 << 2);
    }

    @Test
    public void receiverDecidesSupportLicenceAndSwitches() throws Exception {
        helper = ConnectHelper.connected("--functions", "4,6,8,22", "--license-required", "1", "--touchable", "0");
        FunctionInfo media = new FunctionInfo("media", 0, SharedWebAppWebActivity.class, "av_list_entrance", 8);
        FunctionInfo controller = new FunctionInfo("remote", 0, SharedWebAppWebActivity.class, "controller_entrance", 3);

        assertTrue(media.isSupported());
        assertFalse(controller.isSupported());
        // The licence gate: the receiver asks a licence, this client never holds one.
        assertTrue(AppConfig.getInstance().isLicenseRequired());
        assertFalse(AppConfig.getInstance().isLicensed());
        assertFalse(AppConfig.getInstance().isReceiverTouchable());
        assertEquals(1, AppConfig.getInstance().getConnectState());

        helper.receiver.command("feature 8 0");
        await(() -> AppConfig.getInstance().isFeatureDisabled(8));
        helper.receiver.command("feature 8 1");
        await(() -> !AppConfig.getInstance().isFeatureDisabled(8));
    }

    @Test
    public void webAppSessionOpensAndClosesItsScreen() throws Exception {
        StandInTranslationServer translations = new StandInTranslationServer("webapp.board.name=Whiteboard");
        AppConfig.getInstance().setTranslationServerUrl("http://127.0.0.1:" + translations.start(0));
        try {
            helper = new ConnectHelper("--webapps", "quiz:Quiz,board");
            TestObserver<SharedWebappAction> events = EventBus.observe(SharedWebappAction.class,
                    SharedWebappAction.SHARED_WEBAPP_APP_LIST_RECEIVED, SharedWebappAction.SHARED_WEBAPP_SESSION_STARTED).test();
            helper.connect(ConnectHelper.PIN);

            await(() -> events.values().size() == 1);
            List<WebAppInfoDTO> apps = ((WebAppListResponse) events.values().get(0).getMessage()).getApps();
            assertEquals("Quiz", apps.get(0).getAppName());
            assertNull(apps.get(1).getAppName());
            assertEquals("Whiteboard", translate(apps.get(1).getAppNameKey()).get(apps.get(1).getAppNameKey()));
            assertEquals("No translations in response", translate(apps.get(0).getAppNameKey()).get("error"));

            helper.receiver.command("session start quiz auto");
            await(() -> events.values().size() == 2);
            AppSessionStartedNotification session = (AppSessionStartedNotification) events.values().get(1).getMessage();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedWebAppWebActivity.class)
                    .putExtra("session_notification", session);
            ActivityController<SharedWebAppWebActivity> screen = Robolectric.buildActivity(SharedWebAppWebActivity.class, intent).setup();
            WebView webView = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(session.getUrl(), shadowOf(webView).getLastLoadedUrl());
            assertEquals(session.getSessionId(), helper.awaitReceived(ClientWebAppStatusChange.class).getSessionId());

            helper.receiver.command("session stop quiz");
            await(() -> screen.get().isFinishing());
            screen.pause().stop().destroy();
            await(() -> helper.receiver.getReceived().stream().anyMatch(m -> m instanceof ClientWebAppStatusChange
                    && ((ClientWebAppStatusChange) m).getStatus() == ClientWebAppStatusChange.STATUS_LEAVE));
            assertEquals(ClientWebAppStatusChange.STATUS_ENTER, helper.received(ClientWebAppStatusChange.class).getStatus());
        } finally {
            translations.stop();
        }
    }

    private static void assertNotKept(JSONObject entry, int platform) {
        try {
            new FunctionInfo(entry, platform);
            fail("kept for platform " + platform);
        } catch (FunctionInfo.PlatFormNotSupportException expected) {
        }
    }

    /** The translations for one key, or {"error": message}. */
    private static Map<String, String> translate(String key) {
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        TranslationHttpClient.getInstance().fetchTranslations(Arrays.asList(key), new TranslationHttpClient.TranslationCallback() {
            @Override
            public void onSuccess(Map<String, String> translations) {
                result.set(translations);
            }

            @Override
            public void onError(String error) {
                result.set(Map.of("error", error));
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }
}
