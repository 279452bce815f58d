package com.renvivex.easiair.protocol.remotedesktop;

import com.renvivex.easiair.protocol.Message;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class RelayConfigRequest extends Message {
}
