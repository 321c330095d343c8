/*
 * Asks how the sender is chosen, with two buttons that report code 1 (manual entry) or 2 (address
 * book) to a SenderListener, plus a cancel button. The title comes from the arguments whenever any
 * are given. Without a listener every button dismisses the dialog.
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

public class SenderDialog extends BaseDialogFragment {

	// Debug
	private static final String TAG = SenderDialog.class.getName();

	// Listener
	private SenderListener listener;


	// ******************************************************************
	// Static
	// ******************************************************************

	public static SenderDialog newInstance(SenderListener listener) {
		SenderDialog dialog = new SenderDialog();
		dialog.listener = listener;
		return dialog;
	}

	// ******************************************************************
	// Lifecycle
	// ******************************************************************

	public void setListener(SenderListener listener) {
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
		View v = inflater.inflate(LayoutIds.dialog_sender,
				container, false);

		// Set title
		String title = getString(StringResources.dialog_sender_title);
		Bundle args = getArguments();
		if (args != null) {
			// Any arguments bundle replaces the default title, even one without a "title" key, in
			// which case getString yields null.
			title = args.getString("title");
		}
		getDialog().setTitle(title);


		// Set sender type to manually
		Button manuallyBtn = v.findViewById(ViewIds.btn_manually);
		manuallyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener the dialog dismisses itself and logs, and no choice is
				// reported.
				if (listener == null) {
					dismiss();
					Log.e(TAG, "listener null");
					return;
				}
				// 1 is the code for manual entry.
				listener.onSenderChosen(SenderDialog.this,
						1);
			}
		});

		// Set sender type to address book
		Button fromNRBtn = v.findViewById(ViewIds.btn_from_addressbook);
		fromNRBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) {
					dismiss();
					Log.e(TAG, "listener null");
					return;
				}
				// 2 is the code for choosing from the address book.
				listener.onSenderChosen(SenderDialog.this,
						2);
			}
		});

		// If the cancel button is clicked, dismiss the dialog
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Here dismiss is wrapped so its exceptions are printed and swallowed, unlike in
				// the two choice buttons above.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				listener.onCancel(SenderDialog.this);
			}
		});

		return v;
	}

	public interface SenderListener {
		void onCancel(
				androidx.fragment.app.DialogFragment dialog);

		/**
		 * type is 1 for manual entry or 2 for the address book.
		 */
		void onSenderChosen(
				androidx.fragment.app.DialogFragment dialog,
				int type);
	}

}// SenderDialog
