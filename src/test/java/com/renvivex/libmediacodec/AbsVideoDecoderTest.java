package com.renvivex.libmediacodec;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import androidx.annotation.NonNull;

import com.renvivex.swstclient.ConnectHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The decoder reports the visible size of its output: the crop bounds when the codec gives them,
 * and 1080 for a 1088-high 1080p picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsVideoDecoderTest {

    /**
     * Copy-on-write, so sizes the decoder adds from its own thread can be read safely while the
     * test polls.
     */
    private final List<String> sizes = new CopyOnWriteArrayList<>();

    private final AbsVideoDecoder.DecoderEventListener listener = new AbsVideoDecoder.DecoderEventListener() {
        @Override
        public void onContentSizeChanged(int width, int height) {
            sizes.add(width + "x" + height);
        }

        @Override
        public void onError(@NonNull Exception e) {
        }

        @Override
        public void onCodecParams(@NonNull Map<String, ?> params) {
        }

        @Override
        public void onOutputNoFrame() {
        }

        @Override
        public void onDecoderStateChanged(int state) {
        }

        @Override
        public void onFirstFrameCome() {
        }
    };

    /**
     * crop gives left, right, top and bottom in that order; fewer values set only the first of
     * those keys.
     */
    private static MediaFormat format(int width, int height, int... crop) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        String[] keys = {AbsVideoDecoder.KEY_CROP_LEFT, AbsVideoDecoder.KEY_CROP_RIGHT, AbsVideoDecoder.KEY_CROP_TOP, AbsVideoDecoder.KEY_CROP_BOTTOM};
        for (int i = 0; i < crop.length; i++) {
            format.setInteger(keys[i], crop[i]);
        }
        return format;
    }

    @Test
    public void reportsTheVisibleSize() {
        AsyncVideoDecoder decoder = new AsyncVideoDecoder.Builder("test").setEventListener(listener).build();
        try {
            // The codec (Robolectric's) reports the configured 1920x1088 as its output format.
            decoder.setConfigSize(1920, 1088);
            decoder.start(false);
            // The first size arrives only once the codec reports its output format.
            ConnectHelper.await(() -> !sizes.isEmpty());
            assertEquals("1920x1080", sizes.get(0));

            // Crop bounds are inclusive: 0..1279 is 1280 wide.
            decoder.onFormatChanged(format(1280, 736, 0, 1279, 0, 719));
            // The coded 736 is ignored; the height comes from 719 - 0 + 1 = 720.
            assertEquals("1280x720", sizes.get(1));
            // Without all four crop keys the coded size counts; 1088 stays at other widths.
            decoder.onFormatChanged(format(1280, 1088, 0, 1279));
            assertEquals("1280x1088", sizes.get(2));
        } finally {
            // Released in finally, so a failed assertion does not leave the codec running.
            decoder.release();
        }
    }
}
