/*
 * Abstract array adapter whose content is only a count of placeholder entries. setItems fills it
 * with itemCount copies of 1 or empties it, and records whether the next rows drawn should slide
 * in. While that flag holds, getView plays a 250 ms slide on each row, from 600 px to the right
 * back to rest. The first finished animation clears the flag.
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

import java.util.List;

public abstract class AnimatedListAdapter<x> extends ArrayAdapter<Integer>
{
	private boolean animating;
	private final int itemCount;

	protected AnimatedListAdapter(final Context context, final List<Integer> data, int itemCount)
	{
		super(context, 0, data);

		this.itemCount = itemCount;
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
				// Clears the flag for the whole adapter, so rows drawn after the first animation
				// ends appear without sliding.
				animating = false;
			}
		});
		animator.setDuration(250);
		animator.start();
	}

	public void setItems(final boolean show, final boolean animate)
	{
		animating = animate;
		if(show) {
			this.clear();
			for (int i = 0; i < itemCount; i++) {
				this.add(1);
			}
		}else{
			this.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View row, final ViewGroup parent)
	{
		if(animating){
			animateIn((ViewGroup)row);
		}
		return row;
	}
}
