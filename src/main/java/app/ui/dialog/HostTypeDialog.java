package app.ui.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.backup.FeatureFlags;
import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

/**
 * Asks the user for a host type and reports it as an int: 1 for the IMAP button, 3 for the other
 * button, which is shown only while FeatureFlags.exchangeEnabled is set.
 */
public class HostTypeDialog extends BaseDialogFragment {
	/** Classname */
	private static final String TAG = HostTypeDialog.class.getName();

	/** Target listener */
	private HostTypeListener listener;

	/**
	 * Set the listener value.
	 *
	 * @param listener the listener to set
	 */
	public void setListener(final HostTypeListener listener) {
		this.listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base setup runs before the style is set.
		super.onCreate(savedInstanceState);

		/* Normal dialog style */
		setStyle(STYLE_NORMAL, 0);
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
		/* Compose view */
		final View layout = inflater.inflate(LayoutIds.dialog_exchange,
				container, false);

		/* Set the dialog's title */
		getDialog().setTitle(StringResources.choose_host_type);

		/* Handle button */
		final Button btn = layout.findViewById(ViewIds.btn_exchange_web_services);

		/* Check feature */
		if (FeatureFlags.exchangeEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						// A missing listener makes this button do nothing, unlike Cancel, which
						// dismisses the dialog.
						public void onClick(View v) {
							/* Ignore invocations without listener */
							if (listener != null)
								listener.onHostTypeSelected(HostTypeDialog.this, 3);
						}
					});

		} else {
			/* Hide button if not supported */
			btn.setVisibility(View.GONE);
		}

		/* IMAP button */
		Button button = layout.findViewById(ViewIds.btn_imap);

		/* Define button listener */
		button.setOnClickListener(
				new OnClickListener() {
					public void onClick(final View view) {
						/* Invoke listener */
						if (listener != null)
							listener.onHostTypeSelected(HostTypeDialog.this, 1);
					}
				});

		/* Cancel button and listener */
		button = layout.findViewById(ViewIds.btn_cancel);

		/* Define button listener */
		button.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						/* Verify that we have a listener */
						if (listener == null) {
							// Cancel must always close the dialog, so without a listener it
							// dismisses itself and only logs any failure.
							Log.w(TAG, "no listener");
							try {
								/* Dismiss dialog anyway */
								dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}

						/* Invoke listener */
						listener.onCancel(HostTypeDialog.this);
					}
				});

		/* Construct view */
		return layout;
	}

	/**
	 * Creates a new instance of a dialog with the given listener.
	 */
	public static HostTypeDialog newInstance(final HostTypeListener listener) {
		final HostTypeDialog frag = new HostTypeDialog();
		// The listener is not saved in the arguments, so a recreated fragment starts without one
		// until setListener is called.
		frag.listener = listener;

		return frag;
	}

	/**
	 * Receives the results of the dialog.
	 */
	public interface HostTypeListener {

		/**
		 * Called when user selected a host type.
		 * @param dialog the dialog instance
		 * @param type the selected host type
		 */
		void onHostTypeSelected(final DialogFragment dialog, final int type);

		/**
		 * Called when dialog is canceled.
		 */
		void onCancel(final DialogFragment dialog);
	}
}
