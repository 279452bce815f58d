/*
 * A BaseResponse subtype that adds no fields of its own.
 */
package com.renvivex.easiair.protocol.byod;

import com.renvivex.easiair.protocol.BaseResponse;

public class DeviceListResponse extends BaseResponse {
}
