/*
 * Wraps a list adapter and animates rows whose positions the InsertTracker reports as animating.
 * Each such row grows from height 1 to its measured height together with any subclass animators,
 * then fades from transparent to opaque. The adapter returned by getRootAdapter must implement
 * ListInserter, which the tracker uses to add items. When a row's animation ends, the tracker is
 * told, and it inserts its queued items once no row is still animating.
 */
package insertion;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adapter.WrappingAdapter;

import app.listview.AbsListViewWrapper;
import app.listview.ListInserter;

import animation2.Animator2;
import animation2.AnimatorListenerAdapter;
import animation2.AnimatorSet2;
import animation2.ObjectAnimator2;
import animation2.ValueAnimator2;

import view.compat.ViewAnimationCompat;

public class InsertAnimationAdapter<T> extends WrappingAdapter
{
	@NonNull
	private final ListInserter<T> insertable;
	@NonNull
	private final InsertTracker<T> pendingTracker;
	/**
	 * Value passed to setDuration on the combined animation set.
	 */
	private long animationDuration = 300;

	public InsertAnimationAdapter(@NonNull BaseAdapter baseAdapter)
	{
		super(baseAdapter);
		// The check applies to the adapter returned by getRootAdapter, which need not be
		// baseAdapter itself; any other type throws IllegalArgumentException.
		BaseAdapter rootAdapter = getRootAdapter();
		if (!(rootAdapter instanceof ListInserter))
		{
			throw new IllegalArgumentException("BaseAdapter should implement Insertable!");
		}
		this.insertable = (ListInserter<T>) rootAdapter;
		this.pendingTracker = new InsertTracker<>(insertable);
	}

	/**
	 * Wraps the ListView in an AbsListViewWrapper and hands it to the wrapping base class.
	 */
	public void attachToListView(@NonNull ListView listView)
	{
		setListViewWrapper(new AbsListViewWrapper(listView));
	}

	@Override
	@NonNull
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		// Only positions the tracker currently lists are animated; every other row is returned
		// unchanged.
		if(pendingTracker.getAnimatingPositions().contains(position))
		{
			// Measures the row first to learn the height the animation should reach.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthMeasureSpec, heightMeasureSpec);
			int originalHeight = view.getMeasuredHeight();

			// Animates the layout height, e.g. from 1 to 120 for a row measured at 120.
			ValueAnimator2 heightAnimator = ValueAnimator2.ofInt(1, originalHeight);
			heightAnimator.addUpdateListener(new HeightUpdateListener(view));

			Animator2[] customAnimators = getCustomAnimators(view, parent);
			
			// The height animator comes first, followed by the subclass animators, and all of them
			// play at once.
			Animator2[] animators = new Animator2[customAnimators.length + 1];
			animators[0] = heightAnimator;
			System.arraycopy(customAnimators, 0, animators, 1, customAnimators.length);
			
			AnimatorSet2 animatorSet = new AnimatorSet2();
			animatorSet.playTogether(animators);
			
			// The row is made transparent before the set starts, so it stays invisible while
			// growing; the fade runs only after the height and custom animators finish.
			ViewAnimationCompat.setAlpha(view, 0);
			ObjectAnimator2 alphaAnimator = ObjectAnimator2.ofFloat(view, "alpha", 0, 1);

			AnimatorSet2 allAnimatorsSet = new AnimatorSet2();
			allAnimatorsSet.playSequentially(animatorSet, alphaAnimator);
			allAnimatorsSet.setDuration(animationDuration);
			// The end listener reports this position to the tracker, which may then insert queued
			// items.
			allAnimatorsSet.addListener(new InsertEndListener(position));
			allAnimatorsSet.start();
		}
		return view;
	}

	/**
	 * Hook for subclasses to add animators that run alongside the height change; the default adds
	 * none.
	 */
	@NonNull
	protected Animator2[] getCustomAnimators(@NonNull View view, @NonNull ViewGroup parent)
	{
		return new Animator2[]{};
	}

	// Grows the row's height as the animated value changes
	private static class HeightUpdateListener implements ValueAnimator2.AnimatorUpdateListener
	{
		private final View view;

		HeightUpdateListener(View view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator2 animation)
		{
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// The animated Integer becomes the row height, and setting the params again makes the
			// new height take effect.
			layoutParams.height = (int) animation.getAnimatedValue();
			view.setLayoutParams(layoutParams);
		}
	}

	private class InsertEndListener extends AnimatorListenerAdapter
	{
		private final int position;

		InsertEndListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onAnimationEnd(Animator2 animation)
		{
			pendingTracker.onItemAnimated(position);
		}
	}
}
