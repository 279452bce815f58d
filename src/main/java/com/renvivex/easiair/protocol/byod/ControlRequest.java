/*
 * Holds a control request: a session id, an integer control type, optional audio parameters and an
 * optional ExtraInfo with reason, resolution and target. Nested classes hold the integer codes for
 * targets and control types. As a Message, it can be handed to CommandEncoder, which serialises
 * all of its fields with Gson on new-protocol channels.
 */
package com.renvivex.easiair.protocol.byod;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.screen.AudioParams;

public class ControlRequest extends Message {
    private String sessionId;
    /**
     * Defaults to 0, and 0 is not one of the ControlType codes, so a request built without setType
     * carries no known action.
     */
    private int type;
    private AudioParams audio;
    private ExtraInfo extraInfo;

    public AudioParams getAudio() {
        return audio;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getType() {
        return type;
    }

    public void setAudio(AudioParams audio) {
        this.audio = audio;
    }

    public void setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Extra detail for a control request; the target and reason are plain ints with no range
     * checks.
     */
    public static class ExtraInfo {

        /**
         * TARGET_CAMERA, TARGET_MIC and TARGET_SPEAKER are the single-bit values 1, 2 and 4, and
         * TARGET_ALL, which is 3, equals TARGET_CAMERA | TARGET_MIC.
         */
        public static final int TARGET_ALL = 3;

        public static final int TARGET_CAMERA = 1;

        public static final int TARGET_MIC = 2;

        public static final int TARGET_SPEAKER = 4;

        private int reason;
        private Resolution resolution;
        private int target;


        public int getReason() {
            return reason;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public int getTarget() {
            return target;
        }

        public void setReason(int reason) {
            this.reason = reason;
        }

        public void setResolution(Resolution resolution) {
            this.resolution = resolution;
        }

        public void setTarget(int target) {
            this.target = target;
        }

        @Override
        public String toString() {
            return "ExtraInfo{" +
                    "reason=" + reason +
                    ", resolution=" + resolution +
                    ", target=" + target +
                    '}';
        }
    }

    /**
     * Integer codes 1 through 9, one per control action, such as starting, pausing, resuming or
     * ending sync, requesting a key frame, or pausing and resuming audio. Nothing in
     * ControlRequest checks that its type holds one of these codes.
     */
    public static final class ControlType {

        public static final int TYPE_AUDIO_PAUSE = 7;

        public static final int TYPE_AUDIO_RESUME = 8;

        public static final int TYPE_CANCEL_REQUEST = 9;

        public static final int TYPE_END_SYNC = 2;

        public static final int TYPE_PAUSE_SYNC = 5;

        public static final int TYPE_REQUEST_KEY_FRAME = 3;

        public static final int TYPE_RESOLUTION_CHANGE = 4;

        public static final int TYPE_RESUME_SYNC = 6;

        public static final int TYPE_START_SYNC = 1;

    }
}
