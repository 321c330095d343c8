/*
 * Offers fixed repeat intervals as buttons and reports the chosen value in milliseconds, or -1 for
 * the continuous button, to a RepeatIntervalListener. Without a listener the interval buttons only
 * log, while cancel dismisses the dialog itself.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class RepeatIntervalDialog extends BaseDialogFragment {


	// Debug
	private static final String TAG = RepeatIntervalDialog.class.getName();

	// Listener
	private RepeatIntervalListener listener;

	// ******************************************************************
	// Static
	// ******************************************************************

	public static RepeatIntervalDialog newInstance(RepeatIntervalListener listener) {
		RepeatIntervalDialog dialog = new RepeatIntervalDialog();
		dialog.listener = listener;
		return dialog;
	}


	// ******************************************************************
	// Lifecycle
	// ******************************************************************


	public void setListener(RepeatIntervalListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with theme 0 keeps the normal framed dialog, so the title set in onCreateView is
		// shown.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout
		View v = inflater.inflate(LayoutIds.dialog_repeat_interval,
				container, false);

		// Set title
		getDialog().setTitle(
				StringResources.dialog_repeat_interval_title);

		// Interval buttons, values in milliseconds
		Button oneMinuteBtn = v.findViewById(ViewIds.btn_one_minute);
		oneMinuteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike cancel, a missing listener here leaves the dialog open.
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				// 60000 ms is 60 * 1000, one minute; the buttons below follow the same rule, with
				// 120000 for 2 minutes, 300000 for 5 and 600000 for 10.
				listener.onIntervalSelected(RepeatIntervalDialog.this,
						60000);
			}
		});

		Button twoMinutesBtn = v.findViewById(ViewIds.btn_two_minutes);
		twoMinutesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onIntervalSelected(RepeatIntervalDialog.this,
						120000);
			}
		});

		Button fiveMinutesBtn = v.findViewById(ViewIds.btn_five_minutes);
		fiveMinutesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onIntervalSelected(RepeatIntervalDialog.this,
						300000);
			}
		});

		Button tenMinutesBtn = v.findViewById(ViewIds.btn_ten_minutes);
		tenMinutesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onIntervalSelected(RepeatIntervalDialog.this,
						600000);
			}
		});

		Button continuousBtn = v.findViewById(ViewIds.btn_continuous);
		continuousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				// -1 is not a duration; it marks the continuous choice, so receivers have to tell
				// it apart from the millisecond values.
				listener.onIntervalSelected(RepeatIntervalDialog.this,
						-1);
			}
		});

		// If the cancel button is clicked, dismiss the dialog
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel falls back to dismissing the dialog; exceptions from
				// dismiss are printed and swallowed.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				listener.onCancel(RepeatIntervalDialog.this);
			}
		});

		return v;
	}

	/**
	 * interval is in milliseconds, or -1 for continuous.
	 */
	public interface RepeatIntervalListener {
		void onCancel(
				androidx.fragment.app.DialogFragment dialog);

		void onIntervalSelected(
				androidx.fragment.app.DialogFragment dialog,
				int interval);
	}


} // RepeatIntervalDialog
