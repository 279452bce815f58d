/*
 * A BaseResponse subtype that adds no fields of its own.
 */
package com.renvivex.easiair.protocol.airplay;

import com.renvivex.easiair.protocol.BaseResponse;

public class BonjourResponse extends BaseResponse {
}
