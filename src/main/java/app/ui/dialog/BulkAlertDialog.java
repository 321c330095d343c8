/*
 * Asks whether to apply an alert to every contact and reports the answer to a Listener. Its only
 * choice button sends option -1000, and cancel calls onCancel. When no listener is set, both
 * buttons do nothing, so the dialog stays open.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class BulkAlertDialog extends BaseDialogFragment {
	private Listener listener;

	public static BulkAlertDialog newInstance(Listener listener) {
		BulkAlertDialog instance = new BulkAlertDialog();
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
		View view = inflater.inflate(LayoutIds.dialog_bulk_alert, container, false);

		// Title
		Dialog dialog = getDialog();
		dialog.setTitle(StringResources.bulk_alert_dialog_title);

		// Every contact
		Button btn = view.findViewById(ViewIds.btn_every_contact);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// -1000 is the only option value this dialog sends.
					listener.onOptionSelected(BulkAlertDialog.this, -1000);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike some sibling dialogs, cancel with no listener does not dismiss, so the
				// dialog remains on screen.
				if (listener != null) {
					listener.onCancel(BulkAlertDialog.this);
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
