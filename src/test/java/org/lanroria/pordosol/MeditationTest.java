/*
 * Covers meditations. The week's entry shows its title and quote at start, and its content only
 * after a tap; two presses of back first close it and then finish the activity. The language
 * preference picks the data file, and an out-of-range value falls back to Portuguese and is
 * rewritten to 0. Data without the expected header yields a null list.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanroria.pordosol.managers.MeditationManager;
import org.lanroria.pordosol.model.MeditationModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeditationTest {
    @Test
    public void weeksMeditationOpensOnTapAndClosesOnBack() {
        MainActivity activity = StartApp.startMain(false).get();
        // WEEK_OF_YEAR counts from 1 while the list counts from 0, so week 1 maps to index 0.
        MeditationModel week = activity.mm.getMeditations().get(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) - 1);
        assertEquals(week.getTitle(), StartApp.text(activity, R.id.tvMedTitle));
        assertEquals(week.getQuote(), StartApp.text(activity, R.id.tvMedQuote));
        // Content stays empty until ShowMeditation opens the meditation.
        assertEquals("", StartApp.text(activity, R.id.tvMedContent));

        activity.ShowMeditation(activity.svContent);
        // Once opened, the content and the author are joined by CRLF, and the header views are
        // hidden.
        assertEquals(week.getContent() + "\r\n" + week.getAuthor(), StartApp.text(activity, R.id.tvMedContent));
        for (View v : new View[]{activity.tvWhen, activity.tvTime, activity.tvPlace, activity.ibSettings})
            assertEquals(View.INVISIBLE, v.getVisibility());

        // The first back only closes the meditation and restores the header views. The activity
        // must not finish until the second back.
        activity.onBackPressed();
        assertEquals("", StartApp.text(activity, R.id.tvMedContent));
        for (View v : new View[]{activity.tvWhen, activity.tvTime, activity.tvPlace, activity.ibSettings})
            assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(!activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languagePicksTheFileAndValuesAboveOneFallBackToPortuguese() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Nothing is stored for language yet, so the default gives the Portuguese file.
        MeditationModel first = new MeditationManager(app).getMeditations().get(0);
        assertEquals("Gratidão", first.getTitle());
        assertEquals("Quem agradece o pouco encontra muito.", first.getQuote());

        // Language 1 selects the Spanish file, which has 53 entries; index 52, the last one, is
        // "Paso".
        sp.edit().putInt("language", 1).commit();
        MeditationManager es = new MeditationManager(app);
        assertEquals(53, es.getMeditations().size());
        assertEquals("Paso", es.getMeditations().get(52).getTitle());
        assertTrue(es.getMeditations().get(52).getContent().startsWith("En esta última semana"));

        // 5 is out of range, so the manager falls back to Portuguese and also stores 0 back into
        // the preference, which the next line checks.
        sp.edit().putInt("language", 5).commit();
        assertEquals("Gratidão", new MeditationManager(app).getMeditations().get(0).getTitle());
        assertEquals(0, sp.getInt("language", -1));
    }

    @Test
    public void dataWithoutTheHeaderLeavesTheListEmpty() {
        final Resources real = RuntimeEnvironment.getApplication().getResources();
        // Wraps the application so that every raw resource the manager opens is replaced by the
        // four bytes below.
        Context bad = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // Four bytes lacking the expected header.
                        return new ByteArrayInputStream(new byte[]{'M', 'X', 1, 0});
                    }
                };
            }
        };
        // A bad header gives null, not an empty list, so callers must check for null.
        assertNull(new MeditationManager(bad).getMeditations());
    }
}
