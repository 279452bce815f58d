package com.renvivex.libscreencamera.recorders;

/**
 * A recorder's questions to whoever drives it.
 */
public interface Recorder {

    interface Listener {

        /**
         * The encoder (re)started: it holds its frames unless the stream is live.
         */
        void onPauseRequested();
    }
}
