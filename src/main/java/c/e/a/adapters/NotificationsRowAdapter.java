/*
 * Shows up to three toggle rows for notification settings: position 0 is the system tray toggle, 1
 * the popup toggle, and any other position the accessory toggle. Each row is built fresh in
 * getView from the current boolean field, so the setters only store a value and call
 * notifyDataSetChanged to rebuild the rows. setItems adds the three entries or clears them. It
 * also sets a flag that makes rows slide in until an animation finishes.
 */
package c.e.a.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import app.backup.MailActions;
import app.drawable.StringResources;
import app.backup.ViewIds;

import java.util.List;

public class NotificationsRowAdapter extends ArrayAdapter<Integer>
{
	final private Context context;
	private boolean systemTrayEnabled;
	private boolean popupEnabled;
	private boolean accessoryEnabled;
	/**
	 * Static, so one flag is shared by every instance of this adapter; any finished slide clears
	 * it for all.
	 */
	private static boolean animating;

	public NotificationsRowAdapter(final Context context,
								   final List<Integer> items,
								   final boolean systemTrayEnabled,
								   final boolean popupEnabled,
								   final boolean accessoryEnabled)
	{
		super(context, 0, items);
		
		this.context = context;
		this.systemTrayEnabled = systemTrayEnabled;
		this.popupEnabled = popupEnabled;
		this.accessoryEnabled = accessoryEnabled;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateIn(final ViewGroup row)
	{
		final String property = "translationX";

		Animator animator = ObjectAnimator.ofFloat(row, property, new float[] {600.0f, 0.0f});
		animator.addListener(new Animator.AnimatorListener()
		{
			public void onAnimationStart(final Animator animator)
			{
			}

			public void onAnimationCancel(final Animator animator)
			{
			}

			public void onAnimationRepeat(final Animator animator)
			{
			}

			public void onAnimationEnd(final Animator animator)
			{
				animating = false;
			}
		});
		animator.setDuration(250);
		animator.start();
	}

	private View createAccessoryView()
	{
		// Each row gets a distinct id so the three toggle rows can be told apart; the checkbox
		// inside uses the common chk id.
		final View v = MailActions.RowViews.inflateToggleRow(context, StringResources.smartwatch_or_accessory);
		v.setId(ViewIds.accessory);
		final CompoundButton toggle = (CompoundButton)v.findViewById(ViewIds.chk);
		toggle.setChecked(accessoryEnabled);
		return v;
	}
	
	private View createPopupView()
	{
		final View v = MailActions.RowViews.inflateToggleRow(context, StringResources.popup_notifications);
		v.setId(ViewIds.popup_notifications);
		final CompoundButton toggle = (CompoundButton)v.findViewById(ViewIds.chk);
		toggle.setChecked(popupEnabled);
		return v;
	}

	private View createSystemTrayView()
	{
		final View v = MailActions.RowViews.inflateToggleRow(context, StringResources.system_tray_notifications);
		v.setId(ViewIds.system_tray_notifications);
		final CompoundButton toggle = (CompoundButton)v.findViewById(ViewIds.chk);
		toggle.setChecked(systemTrayEnabled);
		return v;
	}

	public void setItems(final boolean show, final boolean animate)
	{
		animating = animate;
		if(show) {
			// getView picks the row by position, not by these stored values; entries are appended
			// without clearing first.
			this.add(0);
			this.add(1);
			this.add(2);
		}else{
			this.clear();
		}
	}

	public void setAccessoryEnabled(boolean accessoryEnabled)
	{
		this.accessoryEnabled = accessoryEnabled;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View row, final ViewGroup parent)
	{
		// A new view is inflated on every call, ignoring the recycled row, so each toggle reflects
		// its field's latest value. For example, after setPopupEnabled(false), position 1 is
		// rebuilt unchecked.
		if(position == 0){
			row = createSystemTrayView();
		}else if(position == 1){
			row = createPopupView();
		}else{
			row = createAccessoryView();
		}

		// The null check keeps the ViewGroup cast and the animation from running when no view was
		// produced.
		if(animating && row != null){
			animateIn((ViewGroup)row);
		}
		return row;
	}

	public void setPopupEnabled(boolean popupEnabled)
	{
		this.popupEnabled = popupEnabled;
		notifyDataSetChanged();
	}

	public void setSystemTrayEnabled(boolean systemTrayEnabled)
	{
		this.systemTrayEnabled = systemTrayEnabled;
		notifyDataSetChanged();
	}
}
