package com.solrivo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of {@link GridLayoutManager} which adjusts its span count
 * to the width of its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	// Last span count set:
	protected int columns;

	/**
	 * A weak reference, so this manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef =
		new WeakReference<>(null);

	// Desired number of columns passed to the constructor:
	private final int desiredColumns;

	/**
	 * Constructor
	 * 
	 * @param context
	 * 			A {@link Context}
	 * @param columns
	 * 			The desired number of columns.
	 */
	public ColumnGridLayoutManager(Context context, int columns)
	{
		super(context, columns);
		this.desiredColumns = columns;
	} // End of constructor.

	/**
	 * Call this method from {@link #onAttachedToWindow(RecyclerView)} to update the span count
	 */
	protected final int calculateSpanCount(int columns)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if(recyclerView == null)
			return columns;

		//Get span count
		if(recyclerView.getWidth() == 0)
		//Unable to calculate span count at this time
		{
			//Wait until after layout occurs before adjusting spans and number of columns
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			// The listener holds the RecyclerView until the next layout pass and then recalculates
			// once.
			observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return columns;
		}

		Context context = recyclerView.getContext();
		if(ScreenUtils.isLandscapeTablet(context))
		//On landscape tablets, pick the span count whose column width
		//comes closest to screenHeight / columns.
		{
			int recyclerWidth = recyclerView.getWidth();
			int screenHeight = ScreenUtils.getScreenHeight(context);
			// columns is the minimum expected span count:
			int idealWidth = screenHeight / columns;

			int minDelta = Integer.MAX_VALUE;
			int maxDeltaCutoff = Integer.MAX_VALUE, candidateSpanCount = columns, maxIncreaseFromIdeal = 9;

			// Try out every possible dynamically computed spanCount:
			for(int i = 0; i < maxIncreaseFromIdeal; i++)
			{
				int spanCount = columns + i;
				int candidateWidth = recyclerWidth / spanCount;
				int delta = Math.abs(candidateWidth - idealWidth);
				if(delta < minDelta)
				{
					minDelta = delta;
					candidateSpanCount = spanCount;
				}
				else if(delta > maxDeltaCutoff)
					// Abort the loop since we have located the minimum
					// and are now just moving farther away from it again:
					break;
				// Holds the previous delta, so the loop stops as soon as the deltas start growing
				// again.
				maxDeltaCutoff = delta;
			} // End of for(all values in range 0 .. 8 for i).
			
			return candidateSpanCount;
		} // End of if(isLandscapeTablet()).
	
		int recyclerWidth = recyclerView.getWidth();
		return columns;
	} // End of method calculateSpanCount().

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		// The search starts from the desired column count, so re-attaching does not grow the
		// span count.
		this.setSpanCount(this.calculateSpanCount(this.desiredColumns));
	} // End of .onAttachedToWindow().

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// With no view attached, calculateSpanCount() returns its argument unchanged.
		this.recyclerViewRef = new WeakReference<>(null);
	} // End of .onDetachedFromWindow().

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.columns = spanCount;
	} // End .setSpanCount().

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		@Override
		final public void onGlobalLayout()
		//Sent to listeners after measurements have been taken and
		//dimensions are finalized
		{
			// The listener removes itself first, so the relayout caused by setSpanCount() does not
			// call it again. If the width is still 0, calculateSpanCount() registers a new
			// listener.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				//removeGlobalOnLayoutListener() was replaced by
				//removeOnGlobalLayoutListener() in API 16:
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			else
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			int newSpanCount = calculateSpanCount(desiredColumns);
			RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
			((GridLayoutManager) layoutManager).setSpanCount(newSpanCount);
			return;
		} // End of .onGlobalLayout().

		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
			return;
		} // End of constructor.

	} // End of class SpanUpdateListener.

} // End of class ColumnGridLayoutManager.
