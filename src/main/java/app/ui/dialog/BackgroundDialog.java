/*
 * Offers a default or an image background and reports the choice to a Listener as an int option.
 * Each button sends a fixed code: 0 for the default and 2 for the image, and 1 is never sent from
 * this dialog. The cancel button hands closing to the listener when there is one, and otherwise
 * dismisses the dialog itself. The listener is kept only in a field set by newInstance or
 * setListener.
 */
package app.ui.dialog;

import android.app.Dialog;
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

public class BackgroundDialog extends BaseDialogFragment {
	private static final String TAG = BackgroundDialog.class.getName();

	private Listener listener;

	/**
	 * The listener is not put in the arguments, so after the framework recreates the fragment it
	 * stays null until setListener is called.
	 */
	public static BackgroundDialog newInstance(Listener listener) {
		BackgroundDialog instance = new BackgroundDialog();
		instance.listener = listener;
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.dialog_background, container, false);

		// Title
		Dialog dialog = getDialog();
		dialog.setTitle(StringResources.notification_background);

		// Default
		Button btn = view.findViewById(ViewIds.btn_default);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Option 0 stands for the default button; the dialog does not close itself
					// here, so closing is up to the listener.
					listener.onOptionSelected(BackgroundDialog.this, 0);
				}
			}
		});

		// Image
		btn = view.findViewById(ViewIds.btn_background_image);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Option 2 is sent for the image button.
					listener.onOptionSelected(BackgroundDialog.this, 2);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel dismisses the dialog directly, and any exception from
				// dismiss is printed instead of thrown.
				if(listener != null) {
					listener.onCancel(BackgroundDialog.this);
				}
				else {
					Log.w(TAG, "no listener");
					try {
						BackgroundDialog.this.dismiss();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
		});

		return view;
	}

	/**
	 * Mediator that we use to exchange messages with other objects (typically fragments)
	 */
	public interface Listener {
		void onCancel(androidx.fragment.app.DialogFragment dialog);
		void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int option);
	}
}
