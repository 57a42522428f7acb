/*
 * A checkbox preference whose title may wrap over several lines; each constructor passes its
 * arguments straight to the base class, and binding changes only the title view.
 */
package com.meltadex.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the single-line setting below is applied after the title
        // has been bound.
        super.onBindViewHolder(holder);
        TextView tv = (TextView)holder.findViewById(android.R.id.title);
        // A layout without a view of id title is left unchanged.
        if (tv != null)
            tv.setSingleLine(false);
    }
}
