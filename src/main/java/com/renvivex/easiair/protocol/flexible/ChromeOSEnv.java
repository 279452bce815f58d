package com.renvivex.easiair.protocol.flexible;

/**
 * Flexible message 6: tells the receiver which operating system the client runs on.
 */
public class ChromeOSEnv extends BaseFlexibleMessage {
}
