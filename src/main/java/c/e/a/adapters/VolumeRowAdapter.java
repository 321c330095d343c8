/*
 * Shows at most one row: an override-volume preview with a hint and the current summary text,
 * which getView rebuilds on every call from the summary field. setSummary stores new text and
 * triggers a redraw. setItems adds the single entry or clears the list. It also sets a shared flag
 * that slides rows in until a slide finishes.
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

import app.backup.MailActions;
import app.drawable.StringResources;
import app.backup.ViewIds;

import java.util.List;

public class VolumeRowAdapter extends ArrayAdapter<Integer>
{
	final private Context context;
	/**
	 * Null until setSummary is called; getView passes whatever is stored straight to the row
	 * builder.
	 */
	private String summary;
	/**
	 * Static, so all instances share one slide-in flag.
	 */
	private static boolean animating;

	public VolumeRowAdapter(final Context context,
							final List<Integer> items)
	{
		super(context, 0, items);
		
		this.context = context;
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

	private View createOverrideView(final String summary)
	{
		final View row = MailActions.RowViews.inflateTextPreviewRowWithHint(context, 
			StringResources.override_volume, 
			summary, 
			StringResources.hint_override_silent_volume);
		row.setId(ViewIds.override_volume);
		return row;
	}

	public void setItems(final boolean show, final boolean animate)
	{
		animating = animate;
		if(show) {
			this.add(0);
		}else{
			this.clear();
		}
	}

	public void setSummary(final String summary)
	{
		this.summary = summary;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, final View row, final ViewGroup parent)
	{
		// The recycled row is ignored, so a fresh preview row always carries the latest summary.
		View view = createOverrideView(summary);

		if(animating){
			animateIn((ViewGroup)view);
		}
		return view;
	}
}
