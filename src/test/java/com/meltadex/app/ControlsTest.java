/*
 * Checks two UI pieces under Robolectric. ColumnGridLayoutManager starts with the span count it is
 * given and may change it once the grid has been laid out, depending on the grid's width and the
 * display; the tests fix the display by qualifier and the grid at 1200 px.
 * CustomCheckboxPreference is shown beside a stock CheckBoxPreference with the same long title to
 * show that only its title may wrap.
 */
package com.meltadex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /** Adds a 1200 px wide grid to a shown activity; its first layout runs only when idled. */
    static RecyclerView gridAt1200px()
    {
        // setup takes the activity through create, start and resume, so it has a window for the
        // grid to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // Until the main looper runs, the view is attached but not measured: its width is 0 and
        // the span count is still the constructor's 3.
        activity.setContentView(view, new ViewGroup.LayoutParams(1200, 100));
        assertTrue(view.isAttachedToWindow());
        assertEquals(0, view.getWidth());
        assertEquals(3, manager.getSpanCount());
        // Idling runs the pending layout pass, after which the view has its 1200 px width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, view.getWidth());
        return view;
    }

    @Test
    @Config(qualifiers = "w320dp-mdpi")
    public void gridAdjustsItsColumnsAfterItsFirstLayout()
    {
        RecyclerView view = gridAt1200px();
        // On a 320 dp display at mdpi, the 1200 px grid goes from 3 columns to 6.
        assertEquals(6, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        // Attached again at the same width, the grid keeps its count instead of doubling it.
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and adding the view back attaches it again at the same width.
        parent.removeView(view);
        parent.addView(view);
        assertEquals(6, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w600dp-mdpi")
    public void gridKeepsItsColumnsOnAReferenceWideDisplay()
    {
        // On a 600 dp display the count stays at the constructor's 3.
        assertEquals(3, ((ColumnGridLayoutManager) gridAt1200px().getLayoutManager()).getSpanCount());
    }

    public static class Prefs extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle state, String rootKey)
        {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            // Both checkboxes get the same title, so the only difference between the two rows is
            // their class.
            CheckBoxPreference[] prefs = {new CustomCheckboxPreference(getContext()), new CheckBoxPreference(getContext())};
            for (CheckBoxPreference p : prefs)
            {
                // Keys "k0" and "k1" come from the number of preferences already on the screen.
                p.setKey("k" + screen.getPreferenceCount());
                p.setTitle("Download audio only while connected to Wi-Fi, never over mobile data");
                screen.addPreference(p);
            }
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void customCheckboxTitleWraps()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Prefs prefs = new Prefs();
        // commitNow attaches the fragment at once; the idle that follows lets the list lay out its
        // rows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = prefs.getListView();
        assertEquals(2, list.getChildCount());
        // The first row, the custom checkbox, is not single line, so its title can wrap; the
        // second, the stock one, is.
        assertFalse(((TextView) list.getChildAt(0).findViewById(android.R.id.title)).isSingleLine());
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.title)).isSingleLine());
    }
}
