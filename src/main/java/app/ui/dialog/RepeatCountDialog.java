/*
 * Offers repeat counts as fixed buttons, 1 to 4 plus -1 for the button whose label comes from the
 * optional "infinite" argument, and reports the choice or a cancel to a RepeatCountListener. The
 * title comes from the "title" argument when it is non-empty, and otherwise from the default title
 * resource. Every button only calls the listener; when none is set it logs and leaves the dialog
 * open.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class RepeatCountDialog extends BaseDialogFragment {

	private static final String TAG = RepeatCountDialog.class.getName();

	// Listener
	private RepeatCountListener listener;

	// Default
	private int defaultCount =
			StringResources.until_app_opens;


	// ******************************************************************
	// Static
	// ******************************************************************

	public static RepeatCountDialog newInstance(RepeatCountListener listener) {
		RepeatCountDialog dialog = new RepeatCountDialog();
		dialog.listener = listener;
		return dialog;
	}


	// ******************************************************************
	// Lifecycle
	// ******************************************************************

	public void setListener(RepeatCountListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout
		View v = inflater.inflate(LayoutIds.dialog_repeat_count,
				container, false);

		// Set title
		String title = "";
		Bundle args = getArguments();
		if (args != null) {
			// "infinite" holds a string resource id, not a count; it only changes the label of the
			// last button, which still reports -1.
			if (args.containsKey("infinite")) {
				defaultCount = args.getInt("infinite",
						StringResources.until_app_opens);
			}
			if (args.containsKey("title")) {
				// getString may return null; the isEmpty check below treats null and "" alike and
				// falls back to the default title.
				title = args.getString("title");
			}
		}
		if (TextUtils.isEmpty(title)) {
			title = getString(StringResources.dialog_repeat_count_title);
		}
		getDialog().setTitle(title);

		// Once button
		Button button = v.findViewById(ViewIds.btn_one);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener the tap is logged and dropped, and the dialog stays open.
				if (listener == null) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatCountSelected(RepeatCountDialog.this,
						1);
			}
		});

		// Twice button
		button = v.findViewById(ViewIds.btn_two);
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener == null) {
							Log.e(TAG, "no listener");
							return;
						}
						listener.onRepeatCountSelected(RepeatCountDialog.this, 2);
					}
				});

		// Three times button
		button = v.findViewById(ViewIds.btn_three);
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener == null) {
							Log.e(TAG, "no listener");
							return;
						}
						listener.onRepeatCountSelected(RepeatCountDialog.this, 3);
					}
				});

		// Four times button
		button = v.findViewById(ViewIds.btn_four);
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener == null) {
							Log.e(TAG, "no listener");
							return;
						}
						listener.onRepeatCountSelected(RepeatCountDialog.this, 4);
					}
				});

		// Infinite times button
		button = v.findViewById(ViewIds.btn_until_app_opens);
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener == null) {
							Log.e(TAG, "no listener");
							return;
						}
						// -1 marks the until-app-opens choice rather than a count.
						listener.onRepeatCountSelected(RepeatCountDialog.this, -1);
					}
				});
		// setText(int) resolves defaultCount as a string resource, so it must hold a valid
		// resource id or a Resources.NotFoundException follows.
		button.setText(defaultCount);

		// Cancel button
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the cancel buttons of the other dialogs here, this one does not dismiss
				// when no listener is set.
				if (listener == null) {
					Log.w(TAG, "no listener");
					return;
				}
				listener.onCancel(RepeatCountDialog.this);
			}
		});

		return v;
	}

	/**
	 * count is 1 to 4, or -1 for the open-ended choice.
	 */
	public interface RepeatCountListener {
		void onCancel(
				androidx.fragment.app.DialogFragment dialog);

		void onRepeatCountSelected(
				androidx.fragment.app.DialogFragment dialog,
				int count);
	}


} // RepeatCountDialog
