/*
 * Adds nothing to BaseResponse; only its type differs from it.
 */
package com.renvivex.easiair.protocol.screen;

import com.renvivex.easiair.protocol.BaseResponse;

public class TouchbackPortResponse extends BaseResponse {
}
