/*
 * A CheckBoxPreference whose constructors pass straight to the superclass and whose binding, after
 * the default bind, turns off single-line mode on the title so long titles show in full.
 */
package com.solrivo;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * We allow this thing to wrap its text:
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
		int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	// Lets the title wrap onto several lines:
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The standard bind runs first, so the title view is filled in before its line mode is
		// changed below.
		super.onBindViewHolder(holder);
		
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		// If the bound layout has no view with the standard title id, nothing is changed.
		if(titleView != null)
		{
			// Disable title being singleLine:
			titleView.setSingleLine(false);
		}
	}
}
