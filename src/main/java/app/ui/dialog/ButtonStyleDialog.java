/*
 * Lets the user pick a button style, minimal or flat, and passes it to a Callback as an int. A
 * title is taken from the "title" argument when present, since there is no fixed title. Each
 * button checks the listener first, so with no listener every button, cancel included, does
 * nothing. The listener lives only in a field set by newInstance or setListener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.backup.LayoutIds;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class ButtonStyleDialog extends BaseDialogFragment {

	private Callback listener;

	/**
	 * The callback is stored in a field, not the arguments, so a recreated fragment needs
	 * setListener before its buttons do anything.
	 */
	public static ButtonStyleDialog newInstance(Callback listener) {
		ButtonStyleDialog instance = new ButtonStyleDialog();
		instance.listener = listener;
		return instance;
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.dialog_button_style, container, false);

		// Title
		Bundle data = getArguments();
		// A title is set only from a non-empty "title" string in getArguments(). Otherwise the dialog gets no
		// title from here.
		if(data != null) {
			String title = data.getString("title");
			if(!TextUtils.isEmpty(title)) {
				Dialog dialog = getDialog();
				dialog.setTitle(title);
			}
		}

		// Minimal
		Button btn = view.findViewById(ViewIds.btn_minimal);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Minimal is sent as style 1.
					listener.onStyleSelected(ButtonStyleDialog.this, 1);
				}
			}
		});

		// Flat
		btn = view.findViewById(ViewIds.btn_flat);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Flat is sent as style 0, so the style codes do not follow the order of the
					// buttons.
					listener.onStyleSelected(ButtonStyleDialog.this, 0);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// There is no fallback dismiss here, so closing the dialog depends on the
				// callback.
				if (listener != null) {
					listener.onCancel(ButtonStyleDialog.this);
				}
			}
		});
		return view;
	}

	/**
	 * Mediator that we use to exchange messages with other objects (typically fragments)
	 */
	public interface Callback {
		void onCancel(androidx.fragment.app.DialogFragment dialog);
		void onStyleSelected(androidx.fragment.app.DialogFragment dialog, int style);
	}
}
