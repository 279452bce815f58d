/*
 * A BaseResponse subtype that adds no fields of its own.
 */
package com.renvivex.easiair.protocol.image;

import com.renvivex.easiair.protocol.BaseResponse;

public class ImageLoadResponse extends BaseResponse {
}
