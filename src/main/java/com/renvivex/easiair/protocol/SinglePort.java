package com.renvivex.easiair.protocol;

/**
 * Carries no fields of its own; only its command type and id matter here.
 */
public class SinglePort extends Message {
}
