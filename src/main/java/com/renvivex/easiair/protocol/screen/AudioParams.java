package com.renvivex.easiair.protocol.screen;

/**
 * Audio settings of a sync session; no field of it is read here yet.
 */
public class AudioParams {
}
