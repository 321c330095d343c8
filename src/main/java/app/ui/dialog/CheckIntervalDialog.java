/*
 * Offers the check_interval string array as a list, turns the tapped label back into a number with
 * SyncIntervalMapper.intervalFromLabel, and passes that number to a CheckIntervalListener. The
 * "type" argument, read in onCreateView, removes the first label for types 2 and 3. Labels that
 * contain the localized "seconds" string get a battery icon.
 */
package app.ui.dialog;

import app.backup.ConfigIds;

import app.drawable.DrawableIds;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.LayoutIds;
import app.drawable.StringResources;
import app.backup.ViewIds;
import app.base.BaseDialogFragment;
import app.provider.ProviderUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CheckIntervalDialog extends BaseDialogFragment {

	// Debug
	private static final String TAG = CheckIntervalDialog.class.getName();

	// Listener
	private CheckIntervalListener listener;

	// Adapter
	private IntervalAdapter adapter;

	// ******************************************************************
	// Static
	// ******************************************************************

	public static CheckIntervalDialog newInstance(CheckIntervalListener listener) {
		CheckIntervalDialog dialog = new CheckIntervalDialog();
		dialog.listener = listener;
		return dialog;
	}


	// ******************************************************************
	// Lifecycle
	// ******************************************************************

	public void setListener(CheckIntervalListener listener) {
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
		View v = inflater.inflate(LayoutIds.dialog_check_interval,
				container, false);

		// Set title
		getDialog().setTitle(
				StringResources.dialog_check_interval_title);

		// Disable interval for account type
		int type = -1;
		Bundle args = getArguments();
		if (args != null) {
			// -1 stays when the key is absent, and it matches neither 2 nor 3, so the full list is
			// shown.
			type = args.getInt("type", type);
		}

		// Get data
		ListView lv = v.findViewById(ViewIds.lst);
		lv.setSelector(android.R.color.transparent);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String label = adapter.getItem(position);
				// The label, not the position, is mapped, so removing an entry for some account
				// types cannot shift the chosen value; every label must be one the mapper
				// recognizes.
				int interval = ProviderUris.AccountQueries
						.SyncIntervalMapper.intervalFromLabel(
								getActivity(), label);
				listener.onIntervalSelected(
						CheckIntervalDialog.this, interval);
			}
		});
		String data[] = getResources().getStringArray(ConfigIds.check_interval);
		// Arrays.asList is fixed-size and would throw UnsupportedOperationException on remove, so
		// the labels are copied into an ArrayList first.
		ArrayList<String> converted = new ArrayList<>(Arrays.asList(data));
		// For example, labels [a, b, c] become [b, c] for types 2 and 3, while all other types
		// keep all three.
		if (type == 3 || type == 2) {
			converted.remove(0);
		}
		lv.setAdapter(adapter = new IntervalAdapter(
				getActivity(),
				converted));

		// If the cancel button is clicked, dismiss the dialog
		Button cancelButton = v.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a listener, cancel falls back to dismissing the dialog; exceptions from
				// dismiss are printed and swallowed.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
				listener.onCancel(CheckIntervalDialog.this);
			}
		});

		return v;
	}

	public interface CheckIntervalListener {
		void onCancel(
				androidx.fragment.app.DialogFragment dialog);

		void onIntervalSelected(
				androidx.fragment.app.DialogFragment dialog,
				int type);
	}

	// ******************************************************************
	// Adapter
	// ******************************************************************

	// Adapter
	class IntervalAdapter extends ArrayAdapter<String> {
		IntervalAdapter(Context c, List<String> list) {
			// Resource 0 is passed because getView inflates its own row layout.
			super(c, 0, list);
		}

		@Override
		public View getView(int pos, View vw, ViewGroup vg) {
			if (vw == null) {
				LayoutInflater inflater = (LayoutInflater)
						Objects.requireNonNull(
								getContext().getSystemService
										(Context.LAYOUT_INFLATER_SERVICE));
				vw = inflater.inflate(LayoutIds.row_text_icon, null);
			}
			TextView txt = vw.findViewById(ViewIds.txt);
			String label = getItem(pos);
			txt.setText(label);

			// Set up icon
			ImageView iconImg = vw.findViewById(ViewIds.img_icon);
			// Visibility is set on both branches because a recycled row may still carry the icon
			// of an earlier label.
			if (label != null &&
					label.contains(getString(
							StringResources.seconds))) {
				iconImg.setVisibility(View.VISIBLE);
				iconImg.setImageResource(
						DrawableIds.ic_batter_low);
			} else {
				iconImg.setVisibility(View.GONE);
			}

			// Improved min height
			int point = (int) (45 * getContext().
					getResources().getDisplayMetrics().density + 0.5f);
			// 45 dp converted to pixels and rounded to nearest: density 2.0 gives 45 * 2.0 + 0.5 =
			// 90.5, cast to 90; density 1.5 gives 67.5 + 0.5 = 68.
			vw.setMinimumHeight(point);

			return vw;
		}

	} // IntervalAdapter


} // CheckIntervalDialog
