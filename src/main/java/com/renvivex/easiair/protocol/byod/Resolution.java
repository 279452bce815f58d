package com.renvivex.easiair.protocol.byod;

/**
 * The video resolution of a sync session change; no field of it is read here yet.
 */
public class Resolution {
}
