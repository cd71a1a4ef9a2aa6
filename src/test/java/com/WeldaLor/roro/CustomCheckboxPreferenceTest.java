/*
 * Binds the same long title into a CustomCheckboxPreference and into a plain support
 * CheckBoxPreference and compares their title views. Any difference in line mode must come from
 * the custom class.
 */
package com.WeldaLor.roro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.preference.CheckBoxPreference;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private static TextView boundTitle(Preference preference) {
        preference.setTitle("Download new episodes over mobile data as well as over Wi-Fi");
        // A null convert view makes the preference inflate and bind a new row under the given
        // parent, so the title view has already been through binding.
        return (TextView) preference.getView(null, new FrameLayout(preference.getContext()))
            .findViewById(android.R.id.title);
    }

    @Test
    public void titleShowsOnSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(boundTitle(new CustomCheckboxPreference(context)).isSingleLine());
        // The base class leaves the title single-line, so the multi-line title above comes from
        // the custom class's own binding.
        assertTrue(boundTitle(new CheckBoxPreference(context)).isSingleLine());
    }
}
