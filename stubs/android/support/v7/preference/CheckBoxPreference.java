/*
 * Stand-in for com.android.support:preference-v7, which the registry does not serve at any
 * version: only the members that CustomCheckboxPreference calls. It hands on to the
 * framework's android.preference.CheckBoxPreference, which does the real work; binding its
 * view calls onBindViewHolder with a holder over that view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty body here, whereas the library's version binds the checkbox state itself.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
