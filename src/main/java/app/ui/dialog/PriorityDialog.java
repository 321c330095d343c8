/*
 * Offers five priority levels and reports the pick to a Listener as an int from 2 down to -2.
 * Buttons are wired from highest to lowest, so the codes fall by 1 at each step, with 0 for
 * normal. The cancel button hands closing to the listener when there is one and otherwise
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

public class PriorityDialog extends BaseDialogFragment {
	private static final String TAG = PriorityDialog.class.getName();

	private Listener listener;

	/**
	 * The listener is not saved in the arguments, so a recreated fragment needs setListener before
	 * it reports anything.
	 */
	public static PriorityDialog newInstance(Listener listener) {
		PriorityDialog instance = new PriorityDialog();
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
		View view = inflater.inflate(LayoutIds.dialog_priority, container, false);

		// Title
		Dialog dialog = getDialog();
		dialog.setTitle(StringResources.notification_priority);

		// Highest
		Button btn = view.findViewById(ViewIds.btn_highest);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Highest is the top of the range at 2.
					listener.onPrioritySelected(PriorityDialog.this, 2);
				}
			}
		});

		// High
		btn = view.findViewById(ViewIds.btn_high);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onPrioritySelected(PriorityDialog.this, 1);
				}
			}
		});

		// Normal
		btn = view.findViewById(ViewIds.btn_normal);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Normal priority is 0, the middle of the range.
					listener.onPrioritySelected(PriorityDialog.this, 0);
				}
			}
		});

		// Low
		btn = view.findViewById(ViewIds.btn_low);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onPrioritySelected(PriorityDialog.this, -1);
				}
			}
		});

		// Lowest
		btn = view.findViewById(ViewIds.btn_lowest);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Lowest is the bottom of the range at -2.
					listener.onPrioritySelected(PriorityDialog.this, -2);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel dismisses the dialog directly and prints any
				// exception from dismiss instead of throwing it.
				if(listener != null) {
					listener.onCancel(PriorityDialog.this);
				}
				else {
					Log.w(TAG, "no listener");
					try {
						PriorityDialog.this.dismiss();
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
		/**
		 * The int parameter carries the priority level from -2 to 2.
		 */
		void onPrioritySelected(androidx.fragment.app.DialogFragment dialog, int colorCode);
	}
}
