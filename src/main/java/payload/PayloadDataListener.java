package payload;

import com.renvivex.libmediacodec.model.AbsPayload;

/**
 * Takes each frame that a media link receives.
 */
public interface PayloadDataListener {

    /**
     * Called for each received frame, with the payload exactly as the link passes it on.
     */
    void onVideoFrame(AbsPayload payload);
}
