package com.renvivex.swstclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.excshare.nfclib.bean.NfcBean;
import com.jalmezo.module_quickshare.model.AudioEntity;
import com.jalmezo.module_quickshare.model.BaseShareEntity;
import com.jalmezo.module_quickshare.model.DocumentEntity;
import com.jalmezo.module_quickshare.model.PhotoEntity;
import com.jalmezo.module_quickshare.model.VideoEntity;
import com.renvivex.easiair.protocol.connect.ConnectRequest;
import com.renvivex.swstclient.ConnectHelper;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.av.activity.AVActivity;
import com.renvivex.swstclient.module.document.activity.DocumentListActivity;
import com.renvivex.swstclient.module.photo.activity.PhotoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The main screen's own jobs: items shared from other apps, NFC tags and the signal level.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectHelper helper;

    @After
    public void tearDown() {
        helper.tearDown();
    }

    @Test
    public void sharedItemOpensItsScreenOnceAReceiverIsConnected() throws Exception {
        // The plain constructor launches the app but does not connect, so the share below arrives
        // unconnected.
        helper = new ConnectHelper();
        // Shared before connecting: kept until the receiver is connected.
        share(new PhotoEntity(), "image/jpeg");
        assertNull(shadowOf(helper.main.get()).getNextStartedActivity());
        // Connecting delivers the held share, which opens PhotoActivity with one photo under
        // key_photos.
        helper.connect(ConnectHelper.PIN);
        Intent photo = shadowOf(helper.main.get()).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(1, photo.getParcelableArrayListExtra("key_photos").size());

        // Once connected, shares open their screens at once: video and audio both go to
        // AVActivity.
        assertEquals(AVActivity.class.getName(), share(new VideoEntity(), "video/mp4").getComponent().getClassName());
        assertEquals(AVActivity.class.getName(), share(new AudioEntity(), "audio/mpeg").getComponent().getClassName());
        Intent document = share(new DocumentEntity(), "application/pdf");
        assertEquals(DocumentListActivity.class.getName(), document.getComponent().getClassName());
        // The document screen is opened with the shared URI and MIME type on its intent.
        assertEquals("application/pdf", document.getType());
        assertEquals(Uri.parse("content://shared/1"), document.getData());
    }

    @Test
    public void nfcTagConnectsOnItsNetworkElseGuidesToItsHotspot() throws Exception {
        helper = new ConnectHelper();
        // The phone is reported on Wi-Fi Room-AP with a completed association, so a tag naming any
        // other SSID is off-network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Room-AP");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity main = (MainActivity) helper.main.get();

        // Hall-AP differs from the current SSID, so the guide must name it in braces and copy its
        // password to the clipboard.
        main.handleNfcBean(new NfcBean("Hall-AP", "secret", "127.0.0.1", helper.port));
        // Runs pending main-thread work so the guide is in place before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) guide.findViewById(R.id.hotspot_content)).getText().toString().contains("{Hall-AP}"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        guide.dismiss();

        // A tag with no password must still bring a guide, with its password row hidden.
        main.handleNfcBean(new NfcBean("eth", null, null, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.hotspot_password).getVisibility());

        main.handleNfcBean(new NfcBean("Room-AP", "secret", "127.0.0.1", helper.port));
        helper.awaitReceived(ConnectRequest.class);
    }

    @Test
    public void signalLevelFollowsTheHeartbeatRoundTrip() throws Exception {
        helper = ConnectHelper.connected("--heartbeat-delay", "400");
        TextView signal = helper.root.findViewById(R.id.connect_signal_text);
        ConnectHelper.await(() -> "Signal: Poor".equals(signal.getText().toString()));
        assertTrue(signal.isShown());
        // Drawn where the menu, which covers the connect screen while connected, does not reach.
        View menu = (View) helper.root.findViewById(R.id.menu_function_recycler_view).getParent();
        assertTrue(menu.isShown());
        Rect signalArea = new Rect();
        Rect menuArea = new Rect();
        // getGlobalVisibleRect returns false when a view has no visible area, so both must be on
        // screen; rectangles that do not intersect prove the menu leaves the signal text
        // uncovered.
        assertTrue(signal.getGlobalVisibleRect(signalArea) && menu.getGlobalVisibleRect(menuArea));
        assertFalse(Rect.intersects(signalArea, menuArea));
    }

    /** Hands the main screen a share as the quick-share intake does; returns the screen it opens. */
    private Intent share(BaseShareEntity entity, String type) {
        // Every share carries the same URI, which the document check reads back.
        entity.setUri(Uri.parse("content://shared/1"));
        entity.setDisplayName("shared");
        Intent intent = new Intent(app, MainActivity.class).setDataAndType(entity.getUri(), type)
                .putExtra("key_share_entity", entity);
        // newIntent hands the intent to the running activity, as a repeat launch would, instead of
        // starting a new one.
        helper.main.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes and removes the next activity start, or null if none; the idle above lets posted
        // work make that start first.
        return shadowOf(helper.main.get()).getNextStartedActivity();
    }
}
