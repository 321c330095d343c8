/*
 * Offers five pitch steps and reports the pick to a Listener as an int from -2 to 2. Normal is 0,
 * and each step away from it adds or takes away 1, so very low is -2 and very high is 2. The
 * cancel button hands closing to the listener when there is one and otherwise dismisses the dialog
 * itself. The listener is kept only in a field set by newInstance or setListener.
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

public class PitchDialog extends BaseDialogFragment {
	private static final String TAG = PitchDialog.class.getName();

	private Listener listener;

	/**
	 * The listener is kept only in a field, so a fragment the framework recreates must get it back
	 * through setListener.
	 */
	public static PitchDialog newInstance(Listener listener) {
		PitchDialog instance = new PitchDialog();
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
		View view = inflater.inflate(LayoutIds.dialog_pitch, container, false);

		// Title
		Dialog dialog = getDialog();
		dialog.setTitle(StringResources.tts_pitch);

		// Very Low
		Button btn = view.findViewById(ViewIds.btn_very_low);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Very low is the bottom of the range at -2.
					listener.onOptionSelected(PitchDialog.this, -2);
				}
			}
		});

		// Low
		btn = view.findViewById(ViewIds.btn_low);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onOptionSelected(PitchDialog.this, -1);
				}
			}
		});

		// Normal
		btn = view.findViewById(ViewIds.btn_normal);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Normal pitch is 0, the middle of the -2..2 range.
					listener.onOptionSelected(PitchDialog.this, 0);
				}
			}
		});

		// High
		btn = view.findViewById(ViewIds.btn_high);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onOptionSelected(PitchDialog.this, 1);
				}
			}
		});

		// Very high
		btn = view.findViewById(ViewIds.btn_very_high);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Very high is the top of the range at 2.
					listener.onOptionSelected(PitchDialog.this, 2);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel dismisses the dialog itself and prints any exception
				// dismiss throws.
				if(listener != null) {
					listener.onCancel(PitchDialog.this);
				}
				else {
					Log.w(TAG, "no listener");
					try {
						PitchDialog.this.dismiss();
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
		 * The int parameter carries the pitch step from -2 to 2.
		 */
		void onOptionSelected(androidx.fragment.app.DialogFragment dialog, int colorCode);
	}
}
