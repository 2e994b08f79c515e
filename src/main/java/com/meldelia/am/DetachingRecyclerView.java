/*
 * RecyclerView that drops its adapter whenever it leaves its window, so a detached list holds no
 * adapter; the constructors only pass through to the superclass.
 */
package com.meldelia.am;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach, and true removes and recycles the current item views.
		swapAdapter(null, true);
	}

}
