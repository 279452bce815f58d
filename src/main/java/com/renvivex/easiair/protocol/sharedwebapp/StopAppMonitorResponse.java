/*
 * Response to the stop monitoring request, adding no fields beyond the base response.
 */
package com.renvivex.easiair.protocol.sharedwebapp;

import com.renvivex.easiair.protocol.BaseResponse;

public class StopAppMonitorResponse extends BaseResponse {
    public StopAppMonitorResponse() {
    }
}
