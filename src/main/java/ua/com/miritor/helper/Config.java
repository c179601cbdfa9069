/*
 * App-wide constants: messaging topic names, string keys for registration and push events, the
 * admin mail address, a permission request code, notification ids and the shared preferences file
 * name.
 */
package ua.com.miritor.helper;

public class Config {

	public static final String TOPIC_GLOBAL = "global";
	public static final String TOPIC_ALERT = "alert";
	public static final String TOPIC_NEWS = "news";

	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String PUSH_NOTIFICATION = "pushNotification";

	public static final String EMAIL_ADMIN = "office.mail@store.example";

	//int result code checkPermision
	public static final int PERMISSION_REQUEST_CODE = 1;

	//push notification ID
	public static final int NOTIFICATION_ID = 100;
	public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
	/**
	 * Has the form Android uses for an app's default preferences file: the package name plus
	 * _preferences.
	 */
	public static final String SHARED_PREF = "ua.com.miritor_preferences";

}
