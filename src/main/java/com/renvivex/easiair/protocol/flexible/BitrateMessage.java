package com.renvivex.easiair.protocol.flexible;

/**
 * Flexible message 1; only logged.
 */
public class BitrateMessage extends BaseFlexibleMessage {
}
