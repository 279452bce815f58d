/*
 * Adds nothing to BaseResponse; only its type differs from it.
 */
package com.renvivex.easiair.protocol.volume;

import com.renvivex.easiair.protocol.BaseResponse;

public class VolumeMonitorResponse extends BaseResponse {
}
