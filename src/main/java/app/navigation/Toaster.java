package app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.resources.StringIds;

public class Toaster {

	private static final String TAG = "c.d.f.a";

	/**
	 * The content goes into the subject, not the body. There is no catch, so
	 * ActivityNotFoundException reaches the caller when nothing handles ACTION_SEND.
	 */
	public static void sendEmail(Context context, String mailTo, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		intent.putExtra(Intent.EXTRA_SUBJECT, content);
		intent.setType("text/plain");
		// Lets the call start from a non-Activity Context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Without FLAG_ACTIVITY_NEW_TASK this needs an Activity context. Failures are not caught here.
	 */
	public static void sendSms(Context context, String phoneNo) {
		Uri smsUri = Uri.parse("smsto:" + phoneNo);
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		context.startActivity(sendIntent);
	}

	public static void openWebPage(Activity activity, String webPage) {
		if (TextUtils.isEmpty(webPage)) {
			Toast.makeText(activity, "Website URL not available",
					Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			if (!webPage.toLowerCase().startsWith("http://")
					&& !webPage.toLowerCase().startsWith("https://")) {
				Log.i(TAG, "openWebPage: invlaid valid site: " + webPage);
				webPage = "http://" + webPage;
				Log.i(TAG, "openWebPage: Changed to: " + webPage);
			} else {
				Log.i(TAG, "openWebPage: valid site");
			}
			final Intent intent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse(webPage));
			activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(activity,
					activity.getString(StringIds.generic_problem),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, e.toString());
		}
	}

	public static void showToast(Context activity, String msg, int duration) {
		// Null or empty messages are skipped silently.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(activity, msg, duration).show();
		}
	}

	public static void showContextToast(Context context, String msg,
			int duration) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(context, msg, duration).show();
		}
	}

	public static void startActivity(Activity activity,
			Class<?> activityClass) {
		Toaster.startActivityWithExtras(activity, activityClass, null);
	}

	/**
	 * Builds an explicit intent for the class. Null extras leave the intent without any.
	 */
	public static void startActivityWithExtras(Context activity,
			Class<?> activityClass, Bundle extras) {
		Intent preferencesIntent = new Intent();
		preferencesIntent.setComponent(new ComponentName(activity
				.getApplicationContext(), activityClass));
		if (extras != null) {
			preferencesIntent.putExtras(extras);
		}
		try {
			activity.startActivity(preferencesIntent);
		} catch (Exception e) {
			Toast.makeText(activity,
					activity.getString(StringIds.generic_problem),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, e.toString());
		}
	}

	public static void showGenericError(Activity activity) {
		Toast.makeText(activity,
				activity.getString(StringIds.generic_problem),
				Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String msg, int duration) {
		showContextToast(context, msg, duration);
	}

	public static void show(Activity activity) {
		showGenericError(activity);
	}

	public static void showError(Activity activity) {
		showGenericError(activity);
	}

	public static void showFatalError(Activity activity) {
		showGenericError(activity);
	}

	public static void showImportError(Activity activity) {
		showGenericError(activity);
	}

	public static void showDeleteError(Activity activity) {
		showGenericError(activity);
	}

	public static void launch(Activity activity, Class<?> activityClass) {
		startActivityWithExtras(activity, activityClass, null);
	}

	public static void launchActivity(Context context, Class<?> activityClass) {
		startActivityWithExtras(context, activityClass, null);
	}

	public static void launchActivity(Context context, Class<?> activityClass, Bundle extras) {
		startActivityWithExtras(context, activityClass, extras);
	}

	public static void launchActivityWithExtras(Activity activity, Class<?> activityClass, Bundle extras) {
		startActivityWithExtras(activity, activityClass, extras);
	}

	public static void openActivity(Activity activity, Class<?> activityClass) {
		startActivityWithExtras(activity, activityClass, null);
	}

	public static void openActivity(Activity activity, Class<?> activityClass, Bundle extras) {
		startActivityWithExtras(activity, activityClass, extras);
	}

	public static void startActivity(Activity activity, Class<?> activityClass, Bundle extras) {
		startActivityWithExtras(activity, activityClass, extras);
	}

	public static void openUrl(Activity activity, String webPage) {
		openWebPage(activity, webPage);
	}

	public static void emailTo(Context context, String mailTo, String content) {
		sendEmail(context, mailTo, content);
	}

	public static void smsTo(Context context, String phoneNo) {
		sendSms(context, phoneNo);
	}
}
