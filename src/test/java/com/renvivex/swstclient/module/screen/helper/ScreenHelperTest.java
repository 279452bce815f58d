/*
 * Robolectric tests of the shared ScreenHelper instance. The first test registers two AVC encoders
 * with ShadowMediaCodecList and checks which frame sizes the helper reports. The second test swaps
 * in a launcher that only counts launches. It then plays the system's part by passing each consent
 * answer to ScreenRecordService, built by hand from the intent the helper started. Every test
 * reaches the same instance through getInstance, so tearDown calls release on it after each one,
 * and the next test starts from whatever release leaves.
 */
package com.renvivex.swstclient.module.screen.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.renvivex.swstclient.module.screen.ScreenMirrorTest;
import com.renvivex.swstclient.module.screen.ScreenRecordService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelperTest {

    /**
     * The application context both starts the record service and has its shadow read back for the
     * started intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The helper is a process-wide instance, so without this call a launcher, callback or
        // projection from one test could still be in place for the next.
        ScreenHelper.getInstance().release();
    }

    /**
     * Builds an encoder entry whose capabilities come from a video AVC format of the given size.
     * It offers only the surface colour format and no profile levels, which is just enough for the
     * helper to read size limits from it.
     */
    private static MediaCodecInfo avcEncoder(String name, int maxWidth, int maxHeight) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, maxWidth, maxHeight);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    /**
     * Sizes come from the hardware AVC encoder (software ones do not count): a size it does not
     * take falls back to its largest, and a width it cannot encode allows no height.
     */
    @Test
    public void encoderSizeLimitsComeFromTheHardwareEncoder() {
        // If this 4096x4096 encoder were used, 4000 below would be allowed; the expected 1920
        // shows that only the 1920x1088 one sets the limits.
        ShadowMediaCodecList.addCodec(avcEncoder("c2.android.avc.encoder", 4096, 4096));
        ShadowMediaCodecList.addCodec(avcEncoder("c2.vendor.avc.encoder", 1920, 1088));
        ScreenHelper helper = ScreenHelper.getInstance();

        // 1080 is inside the 1920 limit, so it comes back unchanged.
        assertEquals(1080, helper.getSupportedWidth(1080));
        // 4000 is above the largest width, 1920, so the largest is returned in its place.
        assertEquals(1920, helper.getSupportedWidth(4000));
        // Heights work the same way: 2000 is above 1088, so 1088 is returned.
        assertEquals(1088, helper.getSupportedHeight(2000));
        // The codec description allows 384 lines at width 64 and no frame 1920 wide at all.
        assertEquals(384, helper.getMaxHeightForWidth(64));
        assertEquals(0, helper.getMaxHeightForWidth(1920));
        // Asked the other way round, a height of 64 also allows 384.
        assertEquals(384, helper.getMaxWidthForHeight(64));
    }

    /**
     * Stands in for the system consent screen: launch only counts calls and never produces a
     * result, so the test delivers every answer itself through answer().
     */
    private static class RecordingLauncher extends ActivityResultLauncher<Intent> {
        int launches;

        @Override
        public void launch(Intent input, ActivityOptionsCompat options) {
            launches++;
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<Intent, ?> getContract() {
            return null;
        }
    }

    /** The consent screen's answer goes to the record service, which the system runs. */
    private void answer(int resultCode, Intent data) {
        // The helper is expected to hand the result on by starting a service; the next line picks
        // up that intent.
        ScreenHelper.getInstance().startRecordService(app, resultCode, data);
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric records a started service but does not run it, so the service is built from
        // the recorded intent and given create and onStartCommand (flags 0, start id 1); only then
        // does the answer reach the helper.
        Robolectric.buildService(ScreenRecordService.class, service).create().startCommand(0, 1);
    }

    /**
     * One consent screen at a time; a refusal and a grant both end it and reach the waiting side;
     * a granted projection is handed on again without asking, until it is cleared.
     */
    @Test
    public void consentIsAskedOnceAtATimeAndItsProjectionKept() {
        ScreenHelper helper = ScreenHelper.getInstance();
        RecordingLauncher launcher = new RecordingLauncher();
        helper.setPermissionLauncher(launcher);
        List<MediaProjection> delivered = new ArrayList<>();
        // Every delivery is collected, a null one included, so the list size counts answers and
        // its entries show what each answer carried.
        helper.setProjectionCallback(delivered::add);

        helper.requestScreenProjection();
        // A second request while the first is still open must not launch again; the count stays at
        // 1.
        helper.requestScreenProjection();
        assertEquals(1, launcher.launches);
        assertTrue(helper.isScreenPermissionRunning());

        // A refusal carries no data; the waiting side still gets a call, with null.
        answer(Activity.RESULT_CANCELED, null);
        assertFalse(helper.isScreenPermissionRunning());
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));

        // Each round sets the callback again before asking.
        helper.setProjectionCallback(delivered::add);
        helper.requestScreenProjection();
        assertEquals(2, launcher.launches);
        // A grant with the consent data built by ScreenMirrorTest; this time a projection object
        // is delivered.
        answer(Activity.RESULT_OK, ScreenMirrorTest.grantedConsent());
        assertNotNull(delivered.get(1));
        assertFalse(helper.isScreenPermissionRunning());

        helper.setProjectionCallback(delivered::add);
        helper.requestScreenProjection();
        // The count stays at 2 because the projection kept from the grant is handed over without a
        // new consent screen; assertSame checks it is the very same object.
        assertEquals(2, launcher.launches);
        assertSame(delivered.get(1), delivered.get(2));

        helper.clearMediaProjection();
        helper.requestScreenProjection();
        // Once the kept projection is cleared, the next request opens the consent screen again,
        // making 3 launches.
        assertEquals(3, launcher.launches);
    }
}
