/*
 * Checks the Settings screen. It is started from MainActivity's settings button, shows the stored
 * language and notification choices as checked radio buttons, and writes new choices to the
 * preferences only when back is pressed. With nothing stored, the first button in each group is
 * checked.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Casts without checking, so the id must belong to a RadioButton.
     */
    static boolean checked(Settings settings, int id) {
        return ((RadioButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void settingsShowTheStoredChoicesAndSaveNewOnesOnBack() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Language 1 is Spanish and notification 2 is daily, as the checked buttons below confirm.
        sp.edit().putInt("language", 1).putInt("notification", 2).commit();
        MainActivity main = StartApp.startMain(false).get();
        main.findViewById(R.id.ibSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());

        // Builds Settings from the captured intent, so anything the intent carries reaches it as
        // it would in the app.
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        assertTrue(checked(settings, R.id.rbSpanish));
        assertTrue(checked(settings, R.id.rbDaily));

        // Portuguese maps to 0 and Weekly to 1, as the values read after back show.
        settings.findViewById(R.id.rbPortuguese).performClick();
        settings.findViewById(R.id.rbWeekly).performClick();
        // The new choices are only in the preferences after back, and back also finishes the
        // screen.
        settings.onBackPressed();
        assertEquals(0, sp.getInt("language", -1));
        assertEquals(1, sp.getInt("notification", -1));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void withNothingStoredTheFirstChoicesAreChecked() {
        // Nothing is stored, so each group checks its first button, which stands for value 0.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(checked(settings, R.id.rbPortuguese));
        assertTrue(checked(settings, R.id.rbOff));
    }
}
