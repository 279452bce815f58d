package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class FullScreenRequest extends Message {
}
