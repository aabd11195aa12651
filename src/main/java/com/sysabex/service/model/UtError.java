/*
 * Names integer error codes as constants and has no behavior. The values are neither ordered nor
 * contiguous (69, 71, 74 sit beside 401, 403, 405), so a code can only be recognized by an exact
 * match with one of these constants.
 */
package com.sysabex.service.model;

public class UtError {
	public static final int APPLICATION_NOT_FOUND = 74;
	public static final int ACCESS_DENIED = 76;
	public static final int BUILD_IS_CLOSED = 77;
	public static final int DEVICE_NOT_FOUND = 71;
	public static final int DEVICE_UPDATED = 69;
	public static final int AUTH_MISSING_USER = 401;
	public static final int INVALID_ACCESS_TOKEN = 403;
	public static final int DEVICE_IS_BLOCKED = 405;
	public static final int UNSUPPORTED_DEVICE_PLATFORM_VERSION = 14;
	public static final int UNSUPPORTED_DEVICE = 15;
	public static final int INTERNAL_ERROR = 30;
	public static final int DEPRECATED = 500;
	public static final int UNSUPPORTED_PROTOCOL_VERSION = 20;
}
