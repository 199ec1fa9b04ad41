/*
 * Intent extra keys passed between the feedback screens and the calls that start them, plus the
 * Parse application id and REST API key.
 */
package com.quavonix.shakefeedbacklibrary;

public class Constants {
	/**
	 * Each key is prefixed with the package name, which keeps it apart from extras other code may
	 * add to the same intents.
	 */
	public static final String EXTRA_SCREENSHOT_FILENAME = "com.quavonix.shakefeedbacklibrary.extra.screenshot";
	public static final String EXTRA_ANNOTATED_SCREENSHOT_FILENAME = "com.quavonix.shakefeedbacklibrary.extra.annotated_screenshot";
	public static final String EXTRA_APP_DETAIL_BUNDLE = "com.quavonix.shakefeedbacklibrary.extra.app_general_information";
	public static final String EXTRA_APP_ADDITIONAL_BUNDLE = "com.quavonix.shakefeedbacklibrary.extra.app_additional_information";
	public static final String EXTRA_FEEDBACK_MESSAGE = "com.quavonix.shakefeedbacklibrary.extra.feedback_message";
	public static final String EXTRA_FEEDBACK_EMAIL = "com.quavonix.shakefeedbacklibrary.extra.feedback_email";

	/**
	 * Parse application id and REST API key values used for the Parse REST service.
	 */
	public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static final String PARSE_REST_API_KEY = "YOUR_PARSE_REST_API_KEY";
}
