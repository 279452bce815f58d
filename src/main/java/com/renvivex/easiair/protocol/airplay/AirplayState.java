package com.renvivex.easiair.protocol.airplay;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class AirplayState extends Message {
}
