/*
 * Checks three rules with Robolectric shadows alone, without a connection: a VideoInfo's media id
 * and its round trip through a Parcel, VideoCodecUtil's track check over files given tracks by
 * ShadowMediaExtractor, and BitmapUtils' thumbnails of frames given to
 * ShadowMediaMetadataRetriever.
 */
package com.renvivex.swstclient.module.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Parcel;

import com.renvivex.swstclient.module.av.model.MediaInfo;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.av.util.VideoCodecUtil;
import com.renvivex.swstclient.module.base.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules the media jobs rest on: an item's id (the player compares ids to tell the item
 * already playing), the receiver's codecs, and the list's video thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void mediaIdComesFromTheUriAndSurvivesTheParcel() {
        VideoInfo video = new VideoInfo();
        video.setMediaUri(Uri.parse("a"));
        // The id is fixed by the uri alone, before any name or duration is set.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", video.getMediaId());
        video.setDisplayName("clip.mp4");
        video.setDuration(3_000);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(video, 0);
        // Rewinds to the start, since writing left the position at the end.
        parcel.setDataPosition(0);
        MediaInfo copy = parcel.readParcelable(MediaInfo.class.getClassLoader());
        // readParcelable rebuilds the written class, so the subclass comes back through the
        // MediaInfo type.
        assertTrue(copy instanceof VideoInfo);
        assertEquals(video.getMediaId(), copy.getMediaId());
        assertEquals(Uri.parse("a"), copy.getMediaUri());
        assertEquals("clip.mp4", copy.getDisplayName());
        assertEquals(3_000, copy.getDuration());
    }

    @Test
    public void onlyAvcAndHevcVideoTracksCount() {
        // The m4a's track and the first track of avc.mp4 are audio, so only the video track
        // decides.
        addTracks("/v/avc.mp4", "audio/mp4a-latm", "video/avc");
        addTracks("/v/hevc.mp4", "video/hevc");
        addTracks("/v/mpeg4.mp4", "video/mp4v-es");
        addTracks("/v/song.m4a", "audio/mp4a-latm");
        assertTrue(VideoCodecUtil.isAvcOrHevcPath("/v/avc.mp4"));
        assertTrue(VideoCodecUtil.isAvcOrHevcPath("/v/hevc.mp4"));
        assertFalse(VideoCodecUtil.isAvcOrHevcPath("/v/mpeg4.mp4"));
        assertFalse(VideoCodecUtil.isAvcOrHevcPath("/v/song.m4a"));
        assertFalse(VideoCodecUtil.isAvcOrHevcPath(""));

        VideoInfo video = new VideoInfo();
        video.setPath("/v/avc.mp4");
        // Passes with a null context, going by the path that was set.
        assertTrue(VideoCodecUtil.isAvcOrHevcMedia(null, video));
    }

    @Test
    public void videoThumbnailsScaleTheShortSideToTheTargetSize() {
        // The 599 short side scales to 300, and 800 scales to about 400.67, which ends as 400; the
        // 200-wide frame is already below 300 and keeps its size.
        ShadowMediaMetadataRetriever.addFrame("/v/tall.mp4", 1, Bitmap.createBitmap(599, 800, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame("/v/small.mp4", 1, Bitmap.createBitmap(200, 800, Bitmap.Config.ARGB_8888));

        Bitmap tall = BitmapUtils.loadBitmap("/v/tall.mp4", 300, false);
        assertEquals(300, tall.getWidth());
        assertEquals(400, tall.getHeight());
        Bitmap small = BitmapUtils.loadBitmap("/v/small.mp4", 300, false);
        assertEquals(200, small.getWidth());
        assertEquals(800, small.getHeight());
    }

    private static void addTracks(String path, String... mimeTypes) {
        for (String mime : mimeTypes) {
            // createVideoFormat here only sets the mime and a 16x16 size; the empty byte array is
            // the track's sample data.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(mime, 16, 16), new byte[0]);
        }
    }
}
