package app.ui.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import app.backup.LayoutIds;
import app.backup.MailActions;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;

/**
 * Dialog for picking a start time, an end time and a set of weekdays. Both times share one
 * TimePicker; selectedTab decides which pair of fields the picker writes to. The day set is a bit
 * mask with Monday at 0x01 up to Sunday at 0x40, so valid values lie in 0..0x7F.
 */
public class TimeRangeDialog extends BaseDialogFragment {
	/** Classname */
	private static final String TAG = TimeRangeDialog.class.getName();

	/** Target listener */
	private TimeRangeListener listener;

	/** Start time hour */
	private int startHour;

	/** Start time minute */
	private int startMinute;

	/** End time hour */
	private int endHour;

	/** End time minute */
	private int endMinute;

	/** Day bit set */
	private int days;

	/** Selected tab (0 = start-time; 1 = end-time; 2 = days) */
	private int selectedTab = 0;

	/** Layout holders */
	private View startView, endView;

	/** Time layout  (hide/show toggling) */
	private View timeLayout;

	/** Days tab and days layout  (hide/show toggling) */
	private View daysView, daysLayout;

	/** Hour preview TimePicker */
	private TimePicker timePicker;

	/** Time change listener */
	private final TimeChangeListener timeChangeListener = new TimeChangeListener();

	/** Day toggle listener */
	private final DayToggleListener dayToggleListener = new DayToggleListener();

	/** {@inheritDoc} */
	@Override
	public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
		/* Compose view */
		View rootView = inflater.inflate(LayoutIds.dialog_time, container, false);

		/* Reset selected tab */
		selectedTab = 0;

		/* Hide/show toggle layer */
		timeLayout = rootView.findViewById(ViewIds.lyt_time);

		/* Hour preview */
		timePicker = rootView.findViewById(ViewIds.tip);
		// Hours are 0..23 throughout, matching the "%02d" preview format and the values handed to
		// onTimeSaved.
		timePicker.setIs24HourView(Boolean.TRUE);

		/* Start time preview */
		{
			/* Get layout */
			startView = rootView.findViewById(ViewIds.txt_start);
			TextView txt = startView.findViewById(ViewIds.txt);
			txt.setText(StringResources.start_time);

			/* Set click handler */
			startView.setOnClickListener(
					new OnClickListener() {
						public void onClick(final View v) {
							timeLayout.setVisibility(View.VISIBLE);
							daysLayout.setVisibility(View.GONE);
							highlight(startView);
							clearBackground(endView);
							clearBackground(daysView);
							// Must be set before updateStartPreview so that picker callbacks fired
							// while it is moved land on the start fields.
							selectedTab = 0;

							/* Update start preview with new selection */
							updateStartPreview(true);
						}
					});

			/* Update start preview */
			updateStartPreview(true);
			// Start is the initial tab, so it alone starts highlighted; the other two tabs clear
			// their background below.
			highlight(startView);
		}

		/* End time preview */
		{
			/* Get layout */
			endView = rootView.findViewById(ViewIds.txt_end);
			TextView txt = endView.findViewById(ViewIds.txt);
			txt.setText(StringResources.end_time);
			clearBackground(endView);

			/* Set click handler */
			endView.setOnClickListener(
					new OnClickListener() {
						public void onClick(final View v) {
							timeLayout.setVisibility(View.VISIBLE);
							daysLayout.setVisibility(View.GONE);
							highlight(endView);
							clearBackground(startView);
							clearBackground(daysView);
							// Set before the preview update so that picker callbacks go to the end
							// fields, not the start fields.
							selectedTab = 1;

							/* Update end preview with new selection */
							updateEndPreview(true);
						}
					});

			/* Update end preview */
			updateEndPreview(false);
		}

		/* Associate time change listener */
		timePicker.setOnTimeChangedListener(timeChangeListener);

		/* Days tab */
		{
			/* Get layout */
			daysView = rootView.findViewById(ViewIds.txt_days);
			TextView txt = daysView.findViewById(ViewIds.txt);
			txt.setText(StringResources.days);
			clearBackground(daysView);

			/* Set click handler */
			daysView.setOnClickListener(
					new OnClickListener() {
						public void onClick(final View v) {
							// The picker stays attached while hidden, so selectedTab 2 leaves
							// onTimePicked writing to the end fields if a change still arrives.
							timeLayout.setVisibility(View.GONE);
							daysLayout.setVisibility(View.VISIBLE);
							highlight(daysView);
							clearBackground(startView);
							clearBackground(endView);
							selectedTab = 2;

						}
					});
		}

		/* Day selection */
		daysLayout = rootView.findViewById(ViewIds.lyt_days);

		/* Monday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.mon);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.mon);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			// Every checkbox mirrors the bit loaded from the arguments; a day whose bit is clear
			// starts unchecked, so days == 0 shows all days unchecked.
			chk.setChecked((days & (0x01)) == 0x01);
		}

		/* Tuesday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.tue);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.tue);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x02)) == 0x02);
		}

		/* Wednesday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.wed);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.wed);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x04)) == 0x04);
		}

		/* Thursday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.thu);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.thu);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x08)) == 0x08);
		}

		/* Friday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.fri);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.fri);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x10)) == 0x10);
		}

		/* Saturday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.sat);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.sat);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x20)) == 0x20);
		}

		/* Sunday selection */
		{
			/* Get layout */
			View monLayout = rootView.findViewById(ViewIds.sun);

			/* Set text description */
			TextView txt = monLayout.findViewById(ViewIds.txt);
			txt.setText(StringResources.sun);

			/* Set click handler */
			monLayout.setOnClickListener(dayToggleListener);

			/* Reflect current day bit */
			final CompoundButton chk = monLayout.findViewById(ViewIds.chk);
			chk.setChecked((days & (0x40)) == 0x40);
		}

		/* Cancel button and listener */
		{
			/* Handle button */
			Button btn = rootView.findViewById(ViewIds.btn_cancel);

			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* Verify that we have a listener */
							if (listener == null) {
								// Without a listener nobody would close the dialog, so it
								// dismisses itself and any failure while doing so is only logged.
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
							listener.onCancel(TimeRangeDialog.this);
						}
					});
		}

		/* Save button and listener */
		{
			/* Handle button */
			Button btn = rootView.findViewById(ViewIds.btn_save);

			/* Define button listener */
			btn.setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							/* Verify that we have a listener */
							if (listener == null) {
								// Save has the same fallback; the picked values are discarded in
								// this case.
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
							listener.onTimeSaved(TimeRangeDialog.this, startHour, startMinute,
									endHour, endMinute, days);
						}
					});
		}

		/* Construct view */
		return rootView;
	}

	/**
	 * Highlight selected tab
	 *
	 * @param v the view to highlight
	 */
	private void highlight(final View v) {

		// The highlight colour comes from the accent colour of the hosting activity, so this needs
		// the fragment to be attached.
		v.setBackgroundColor(MailActions.getAccentColor(getActivity()));
	}

	/**
	 * Clear the current view background
	 * @param v the view to change background on
	 */
	private void clearBackground(final View v) {
		v.setBackgroundColor(Color.TRANSPARENT);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base call runs first; the style and arguments below are set afterwards.
		super.onCreate(savedInstanceState);

		/* Hide title */
		setStyle(STYLE_NO_TITLE, getTheme());

		/* Disable rotation */
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/* Read layout arguments */
		final Bundle args = getArguments();
		// Missing keys read as 0, so absent arguments give 00:00-00:00 with no days. args must not
		// be null, or this line throws.
		startHour = args.getInt("start_hour");
		startMinute = args.getInt("start_min");
		endHour = args.getInt("end_hour");
		endMinute = args.getInt("end_min");
		days = args.getInt("days");
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();

		/* Re-enable rotation */
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		/* Execute the rest */
		super.onStart();
	}

	/**
	 * Sets the picker hour view.
	 *
	 * @param picker the original picker to update
	 * @param value the hour value
	 */
	@SuppressWarnings("deprecation")
	private void setPickerHour(final TimePicker picker, final int value) {
		/** Remove listener, prevent vicious circle */
		picker.setOnTimeChangedListener(null);

		/* Get correct interface */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Before API 23 only the deprecated boxed setters exist; the branch keeps both API
			// levels working.
			picker.setCurrentHour(value);

		} else
			picker.setHour(value);
	}

	/**
	 * Sets the picker minute view.
	 *
	 * @param picker the original picker to update
	 * @param value the minute value
	 */
	@SuppressWarnings("deprecation")
	private void setPickerMinute(final TimePicker picker, final int value) {
		/** Remove listener, prevent vicious circle */
		picker.setOnTimeChangedListener(null);

		/* Get correct interface */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			picker.setCurrentMinute(value);

		} else
			picker.setMinute(value);
	}

	/**
	 * Update the start time preview
	 *
	 * @param updatePicker do we need to update picker
	 */
	private void updateStartPreview(final boolean updatePicker) {
		/* Create preview string */
		String preview = String.format(Locale.getDefault(), "%02d:%02d",
				startHour, startMinute);

		/* Set preview */
		TextView txtView = startView.findViewById(ViewIds.txt_preview);
		txtView.setText(preview);

		/* Also update picker */
		if (updatePicker) {
			/* Get old values */
			int oldMinute = -1, oldHour = -1;
			// The current picker values are read so that unchanged fields are not set again, which
			// avoids needless change events.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				oldMinute = timePicker.getCurrentMinute();
				oldHour = timePicker.getCurrentHour();

			} else {
				oldMinute = timePicker.getMinute();
				oldHour = timePicker.getHour();
			}

			/* Possible change, then update minute */
			if (oldMinute != startMinute) {
				setPickerMinute(timePicker, startMinute);
			}
			if (oldHour != startHour) {
				setPickerHour(timePicker, startHour);
			}
		}

		/* Associate time change listener */
		timePicker.setOnTimeChangedListener(timeChangeListener);
	}

	/**
	 * Update the end time preview
	 *
	 * @param updatePicker do we need to update picker
	 */
	private void updateEndPreview(final boolean updatePicker) {
		/* Create preview string */
		String preview = String.format(Locale.getDefault(), "%02d:%02d",
				endHour, endMinute);

		/* Set preview */
		TextView txtView = endView.findViewById(ViewIds.txt_preview);
		txtView.setText(preview);

		/* Also update picker */
		if (updatePicker) {
			/* Get old values */
			int oldMinute = -1, oldHour = -1;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				oldMinute = timePicker.getCurrentMinute();
				oldHour = timePicker.getCurrentHour();

			} else {
				oldMinute = timePicker.getMinute();
				oldHour = timePicker.getHour();
			}

			/* Possible change, then update minute */
			if (oldMinute != endMinute) {
				setPickerMinute(timePicker, endMinute);
			}
			if (oldHour != endHour) {
				setPickerHour(timePicker, endHour);
			}
		}

		/* Associate time change listener */
		timePicker.setOnTimeChangedListener(timeChangeListener);
	}

	/**
	 * Saves the currently selected time.
	 *
	 * @param pickHour the hour
	 * @param pickMinute the minute
	 */
	private void onTimePicked(final int pickHour, final int pickMinute) {
		/* Depending on selected tab */
		if (selectedTab == 0) {
			// Called from the picker listener: tab 0 writes to the start fields, and any other tab
			// writes to the end fields. The picker is not moved again, so no callback loop forms.
			startHour = pickHour;
			startMinute = pickMinute;
			updateStartPreview(false);

		} else {
			endHour = pickHour;
			endMinute = pickMinute;
			updateEndPreview(false);
		}
	}

	/**
	 * Set the listener value.
	 *
	 * @param listener the listener to set
	 */
	public void setListener(final TimeRangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Creates a new instance of a dialog displaying a range and listener.
	 */
	public static TimeRangeDialog newInstance(
			final TimeRangeListener timeListener) {
		final TimeRangeDialog frag = new TimeRangeDialog();
		// The listener is a plain field, so it is lost when the fragment is recreated; setListener
		// must be called again after that, or the buttons fall back to dismissing.
		frag.listener = timeListener;
		return frag;
	}

	/**
	 * Receives the results of the dialog.
	 */
	public interface TimeRangeListener {

		/**
		 * Called when user clicked save button
		 * @param dialog the dialog instance
		 */
		void onTimeSaved(final DialogFragment dialog, final int startHour,
				final int startMinute, final int endHour, final int endMinute,
				final int days);

		/**
		 * Called when dialog is canceled.
		 */
		void onCancel(final DialogFragment dialog);
	}

	/**
	 * Class to implement an update listener.
	 */
	private class TimeChangeListener implements OnTimeChangedListener {

		/** {@inheritDoc} */
		@Override
		public void onTimeChanged(final TimePicker view, final int hourOfDay,
				final int minute) {
			/* Pass on event */
			onTimePicked(hourOfDay, minute);
		}
	}

	/**
	 * Class to implement a day toggle listener.
	 */
	private class DayToggleListener implements OnClickListener {

		/**
		 * Clears or sets day bit depending on current state
		 *
		 * @param isChecked current bit status
		 * @param mask bit mask
		 */
		private void setDayBit(final boolean isChecked, final int mask) {
			/* Set or reset bit */
			if (isChecked) {
				// OR sets the bit and AND with the complement clears it; other days are untouched.
				// For example, 0x05 with Wednesday cleared gives 0x01.
				days = days | mask;
			} else {
				days = days & ~mask;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void onClick(final View v) {

			/* Get check box to invert state */
			final CompoundButton chk = v.findViewById(ViewIds.chk);
			// A click anywhere on the row flips the box, and the mask below follows the new state.
			final boolean isChecked = !chk.isChecked();
			chk.setChecked(isChecked);

			/* Act according to it */
			final int itemID = v.getId();
			// The row id selects the mask; an unknown id changes only the checkbox, not days.
			if (itemID == ViewIds.mon) {
				setDayBit(isChecked, 0x01);

			} else if (itemID == ViewIds.tue) {
				setDayBit(isChecked, 0x02);

			} else if (itemID == ViewIds.wed) {
				setDayBit(isChecked, 0x04);

			} else if (itemID == ViewIds.thu) {
				setDayBit(isChecked, 0x08);

			} else if (itemID == ViewIds.fri) {
				setDayBit(isChecked, 0x10);

			} else if (itemID == ViewIds.sat) {
				setDayBit(isChecked, 0x20);

			} else if (itemID == ViewIds.sun) {
				setDayBit(isChecked, 0x40);
			}
		}
	}
}
