package com.renvivex.easiair.protocol.media;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class MediaIdentify extends Message {
}
