/*
 * Stand-in for com.android.support:preference-v7, which the registry does not serve at any
 * version: a holder over the view that a preference binds, with the one call that
 * CustomCheckboxPreference makes.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Uncached, unlike the library's holder.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
