/*
 * Request body with no fields of its own, starting app monitoring.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.Message;

public class StartAppMonitorRequest extends Message {
    public StartAppMonitorRequest() {
    }
}
