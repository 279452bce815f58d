package com.renvivex.easiair.protocol.volume;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class VolumeChangedNotification extends Message {
}
