package app.ui.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Objects;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.TriggerFeatures;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;

/**
 * Lets the user choose a trigger type, reported to the listener as an int code. A cursor over the
 * accounts hides the account button when no accounts exist.
 */
public class TriggerDialog extends BaseDialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/** Classname */
	private static final String TAG = TriggerDialog.class.getName();

	/** The loader ID */
	private static final int LOADER_ID = TriggerDialog.class.hashCode();

	/** Projection requested */
	private static final String[] PROJECTION = {
			"_id"
	};

	/** Target listener */
	private TriggerListener listener;

	/** Mode (1 shows the custom trigger button) */
	private int mode;

	/** Root view we create */
	private View rootView;

	/** {@inheritDoc} */
	@Override
	public void onLoadFinished(final Loader<Cursor> loader,
                               final Cursor data) {
		Log.i(TAG, "onLoadFinished(): Finishing");

		/* Empty cursor is as well no accounts found */
		if ((data == null) || (data.getCount() == 0)) {
			// The account button is hidden once loading finds no accounts. rootView must already
			// be inflated; a load that finishes before onCreateView would fail here. It is only
			// ever hidden, never shown again.
			final Button btn = rootView.findViewById(ViewIds.btn_account);
			btn.setVisibility(View.GONE);
		}

	}

	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Nothing holds the cursor, so a reset needs no cleanup.
		Log.i(TAG, "onLoadFinished(): reset");
	}

	/**
	 * Set the listener value.
	 *
	 * @param listener the listener to set
	 */
	public void setListener(final TriggerListener listener) {
		this.listener = listener;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		/* Call up */
		super.onActivityCreated(savedInstanceState);

		/* Initialize loader */
		Objects.requireNonNull(getActivity()).getSupportLoaderManager()
				.initLoader(LOADER_ID, null, this);
	}

	/** {@inheritDoc} */
	@Override
	public Loader<Cursor> onCreateLoader(final int id,
                                                  final Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");

		/* Create load */
		return new CursorLoader(Objects.requireNonNull(getActivity()),
				ProviderUris.accountUri, PROJECTION, null, null, null);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Normal dialog style */
		setStyle(STYLE_NORMAL, 0);

		/* Load arguments */
		final Bundle extras = getArguments();
		if (extras != null) {
			// Defaults to 1, so the custom button shows unless a different mode is passed. If no
			// arguments are given at all, mode stays 0 and the custom button is left alone.
			mode = extras.getInt("mode", 1);
		}
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
		/* Compose view */
		rootView = inflater.inflate(LayoutIds.dialog_trigger,
				container, false);

		/* Set the dialog's title */
		getDialog().setTitle(StringResources.dialog_trigger_title);

		/* Domain button */
		Button btn = rootView.findViewById(ViewIds.btn_domain);

		/* Check if to display*/
		if (TriggerFeatures.domainEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								// Every trigger button works the same way: with no listener the
								// dialog dismisses itself; otherwise the listener gets a fixed
								// code and decides whether to close.
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 0);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* Account button */
		btn = rootView.findViewById(ViewIds.btn_account);

		/* Check if to display*/
		if (TriggerFeatures.accountEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 1);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* Sender Button */
		btn = rootView.findViewById(ViewIds.btn_sender);

		/* Define button listener */
		btn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						/* If we have no listener */
						if (listener == null) {
							Log.e(TAG, "no listener");
							try {
								/* Dismiss dialog anyway */
								dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}

						/* Invoke listener */
						listener.onTriggerSelected(TriggerDialog.this, 2);
					}
				});

		/* Sender Contact Button */
		btn = rootView.findViewById(ViewIds.btn_sender_contact);

		/* Check if to display*/
		if (TriggerFeatures.senderContactEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 9);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* Sender Favorite Contact Button */
		btn = rootView.findViewById(ViewIds.btn_sender_favorite_contact);

		/* Check if to display*/
		if (TriggerFeatures.favoriteContactEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 11);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* Subject button */
		btn = rootView.findViewById(ViewIds.btn_subject);

		/* Define button listener */
		btn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						/* If we have no listener */
						if (listener == null) {
							Log.e(TAG, "no listener");
							try {
								/* Dismiss dialog anyway */
								dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}

						/* Invoke listener */
						listener.onTriggerSelected(TriggerDialog.this, 3);
					}
				});

		/* Recipient Button */
		btn = rootView.findViewById(ViewIds.btn_recipient);

		/* Check if to display*/
		if (TriggerFeatures.recipientEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 4);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* email body button */
		btn = rootView.findViewById(ViewIds.btn_email_body);
		// Always shown regardless of feature flags; it reports code 10.
		btn.setVisibility(View.VISIBLE);


		/* Define button listener */
		btn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						/* If we have no listener */
						if (listener == null) {
							Log.e(TAG, "no listener");
							try {
								/* Dismiss dialog anyway */
								dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}

						/* Invoke listener */
						listener.onTriggerSelected(TriggerDialog.this, 10);
					}
				});

		/* Priority Button */
		btn = rootView.findViewById(ViewIds.btn_priority);

		/* Check if to display*/
		if (TriggerFeatures.priorityEnabled) {
			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* If we have no listener */
							if (listener == null) {
								Log.e(TAG, "no listener");
								try {
									/* Dismiss dialog anyway */
									dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}

							/* Invoke listener */
							listener.onTriggerSelected(TriggerDialog.this, 6);
						}
					});

		} else {
			/* Hide view */
			btn.setVisibility(View.GONE);
		}

		/* Custom button only in mode 1 */
		if (mode == 1) {
			/* Custom Button */
			btn = rootView.findViewById(ViewIds.btn_custom);

			if (TriggerFeatures.customEnabled) {
				btn.setVisibility(View.VISIBLE);

				/* Define button listener */
				btn.setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								/* If we have no listener */
								if (listener == null) {
									Log.e(TAG, "no listener");
									try {
										/* Dismiss dialog anyway */
										dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
									return;
								}

								/* Invoke listener */
								listener.onTriggerSelected(TriggerDialog.this, 5);
							}
						});

			} else {
				/* Hide view */
				btn.setVisibility(View.GONE);
			}
		}

		/* Cancel button and listener */
		btn = rootView.findViewById(ViewIds.btn_cancel);

		/* Define button listener */
		btn.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						/* Verify that we have a listener */
						if (listener == null) {
							// Cancel uses the same dismiss fallback so the dialog can always be
							// closed.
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
						listener.onCancel(TriggerDialog.this);
					}
				});

		/* Construct view */
		return rootView;
	}

	/**
	 * Creates a new instance of a dialog with the given listener.
	 */
	public static TriggerDialog newInstance(final TriggerListener listener) {
		/* Create new instance */
		final TriggerDialog frag = new TriggerDialog();
		// The listener is not stored in the arguments; after recreation setListener must be called
		// again.
		frag.listener = listener;

		return frag;
	}

	/**
	 * Receives the results of the dialog.
	 */
	public interface TriggerListener {

		/**
		 * Called when user selected a trigger type.
		 * @param dialog the dialog instance
		 * @param trigger the trigger type
		 */
		void onTriggerSelected(DialogFragment dialog, int trigger);

		/**
		 * Called when dialog is canceled.
		 */
		void onCancel(DialogFragment dialog);
	}
}
