/*
 * Method names that end the API path built by RequestParameter.getQueryString, e.g. AUTHORIZATION
 * gives "api/2_0/lib/auth". DatabaseBaseWorker compares against POST_LOGS to try updating a stored
 * request before inserting a new one. The private constructor keeps the class constant-only.
 */
package com.sysabex.service.webapi.parameters;

public final class ApiMethod {

    public static final String POST_CRASH = "post_crash";
    public static final String AUTHORIZATION = "auth";
    public static final String CHECK_AUTHORIZATION = "check_auth";
    public static final String POST_ISSUE = "post_issue";
    public static final String POST_LOGS = "post_logs";
    public static final String REQUIREMENTS = "requirements";
    public static final String REQUIREMENT = "requirement";
    public static final String REQUIREMENT_RESULT = "requirement_result";
    public static final String PROFILE = "profile";
    public static final String HUB_VERSION = "version";
    public static final String SUSPEND = "suspend";
    public static final String RESUME = "resume";
    public static final String IDLE = "idle";
    public static final String UNIDLE = "unidle";

    private ApiMethod() {
    }
}
