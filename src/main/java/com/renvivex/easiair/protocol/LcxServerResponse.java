/*
 * Adds no fields: it carries only BaseResponse's result type and fail reason.
 */
package com.renvivex.easiair.protocol;

public class LcxServerResponse extends BaseResponse {
}
