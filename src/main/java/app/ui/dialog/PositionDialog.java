/*
 * Shows a three-by-three grid of screen positions and reports the chosen cell to a Listener as a
 * code from 0 to 8. The codes run row by row from top left to bottom right. A title comes only
 * from a non-empty "title" argument. Each button first checks the listener, so with no listener
 * every button, cancel included, does nothing.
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

public class PositionDialog extends BaseDialogFragment {

	private Listener listener;

	/**
	 * The listener is stored only in a field, so after recreation it is null until setListener is
	 * called.
	 */
	public static PositionDialog newInstance(Listener listener) {
		PositionDialog instance = new PositionDialog();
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
		View view = inflater.inflate(LayoutIds.dialog_position, container, false);

		// Title
		Bundle data = getArguments();
		// A title is set only from a non-empty "title" string in getArguments(). With no bundle, or a missing
		// or empty title, none is set.
		if(data != null) {
			String title = data.getString("title");
			if(!TextUtils.isEmpty(title)) {
				Dialog dialog = getDialog();
				dialog.setTitle(title);
			}
		}

		// Top Left
		Button btn = view.findViewById(ViewIds.btn_top_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Codes follow code = row * 3 + column, with rows and columns counted from 0
					// at the top left; top left is 0 * 3 + 0 = 0.
					listener.onPositionSelected(PositionDialog.this, 0);
				}
			}
		});

		// Top Center
		btn = view.findViewById(ViewIds.btn_top_center);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Top row, column 1: 0 * 3 + 1 = 1.
					listener.onPositionSelected(PositionDialog.this, 1);
				}
			}
		});

		// Top Right
		btn = view.findViewById(ViewIds.btn_top_right);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Top row ends at column 2, giving 2.
					listener.onPositionSelected(PositionDialog.this, 2);
				}
			}
		});

		// Center Left
		btn = view.findViewById(ViewIds.btn_center_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The center row starts at 1 * 3 = 3.
					listener.onPositionSelected(PositionDialog.this, 3);
				}
			}
		});

		// Center
		btn = view.findViewById(ViewIds.btn_center);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The middle cell is 1 * 3 + 1 = 4.
					listener.onPositionSelected(PositionDialog.this, 4);
				}
			}
		});

		// Center Right
		btn = view.findViewById(ViewIds.btn_center_right);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Center row, last column: 1 * 3 + 2 = 5.
					listener.onPositionSelected(PositionDialog.this, 5);
				}
			}
		});

		// Bottom Left
		btn = view.findViewById(ViewIds.btn_bottom_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The bottom row starts at 2 * 3 = 6.
					listener.onPositionSelected(PositionDialog.this, 6);
				}
			}
		});

		// Bottom Center
		btn = view.findViewById(ViewIds.btn_bottom_center);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Bottom center is 2 * 3 + 1 = 7.
					listener.onPositionSelected(PositionDialog.this, 7);
				}
			}
		});

		// Bottom Right
		btn = view.findViewById(ViewIds.btn_bottom_right);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Bottom right is the last code, 2 * 3 + 2 = 8.
					listener.onPositionSelected(PositionDialog.this, 8);
				}
			}
		});

		// Cancel
		btn = view.findViewById(ViewIds.btn_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// No fallback dismiss here, so without a listener the dialog stays open.
					listener.onCancel(PositionDialog.this);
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
		 * The code parameter is the grid cell from 0 to 8 described above.
		 */
		void onPositionSelected(androidx.fragment.app.DialogFragment dialog, int code);
	}
}
