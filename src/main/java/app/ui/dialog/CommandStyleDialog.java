/*
 * Lets the user choose how commands are shown, as text, icons or both, and passes the choice to a
 * Callback as style 0, 1 or 2. A fixed title is set first and replaced by a non-empty "title"
 * argument. With no callback every button, cancel included, does nothing. The callback is held
 * only in a field set by newInstance or setListener.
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
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

public class CommandStyleDialog extends BaseDialogFragment {

	private Callback listener;

	/**
	 * The callback is not part of the saved arguments, so it is gone after the framework recreates
	 * the fragment.
	 */
	public static CommandStyleDialog newInstance(Callback listener) {
		CommandStyleDialog instance = new CommandStyleDialog();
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
		// Title
		Dialog dialog = getDialog();
		// The fixed title is set first so it stays when there is no "title" argument. A non-empty
		// "title" in getArguments() then replaces it, so this order must be kept.
		dialog.setTitle(StringResources.dialog_title_command_style);

		// Contents
		View view = inflater.inflate(LayoutIds.dialog_command_style, container, false);
		Bundle data = getArguments();
		if(data != null) {
			String title = data.getString("title");
			if(!TextUtils.isEmpty(title)) {
				// getDialog is called again, but it gives the same dialog as the earlier call,
				// whose title is now overwritten.
				dialog = getDialog();
				dialog.setTitle(title);
			}
		}

		Button btn = view.findViewById(ViewIds.btn_text);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					// Text only is style 0.
					listener.onStyleSelected(CommandStyleDialog.this, 0);
				}
			}
		});
		btn = view.findViewById(ViewIds.btn_icons);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					// Icons only is style 1.
					listener.onStyleSelected(CommandStyleDialog.this, 1);
				}
			}
		});
		btn = view.findViewById(ViewIds.btn_text_and_icons);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					// Text and icons together is style 2.
					listener.onStyleSelected(CommandStyleDialog.this, 2);
				}
			}
		});
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) {
					// Cancel only forwards to the callback; without one the dialog is not
					// dismissed.
					listener.onCancel(CommandStyleDialog.this);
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
