/*
 * Robolectric tests for CategoryActivity's saved-link list. The first two tests go through
 * addEntry, which fills and confirms the add dialog, and then check the adapter, the empty and
 * list views, and the "savedQRdata" preference. The third test writes that preference as a JSON
 * array before the activity is built, so the list already holds the entry when setup runs. It then
 * taps the entry and follows the intent it starts: AdLoaderActivity carries the PlayerActivity
 * intent inside it.
 */
package com.fx.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    /**
     * Clicks addButton and takes the dialog that click showed. It fills the name and URL inputs
     * and presses the positive button. The dialog is returned so that callers can check whether it
     * closed (the entry was accepted) or stayed open (the entry was refused).
     */
    static AlertDialog addEntry(CategoryActivity activity, String name, String url) {
        activity.addButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.entry_name_input)).setText(name);
        ((EditText) dialog.findViewById(R.id.entry_url_input)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void addedEntriesAreListedAndSurviveARecreate() {
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class).setup();
        CategoryActivity activity = controller.get();
        // With nothing saved, the empty view is shown and the list is hidden.
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());

        // A name with a non-blank link closes the dialog.
        assertFalse(addEntry(activity, "News", "http://h/news.m3u8").isShowing());
        // The spaces around this URL check that the stored url is trimmed, which is asserted after
        // the recreate.
        addEntry(activity, "Sport", " http://h/sport.m3u8 ");
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // recreate builds a new activity instance, so both entries must be read back from storage
        // rather than kept in the old instance's fields.
        activity = controller.recreate().get();
        assertEquals(2, activity.adapter.getItemCount());
        // savedItems holds QrEntry objects in the order they were added, so index 1 is "Sport".
        QrEntry second = (QrEntry) activity.savedItems.get(1);
        assertEquals("Sport", second.name);
        assertEquals("http://h/sport.m3u8", second.url);
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
    }

    @Test
    public void anEmptyLinkIsRefused() {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // A link of only spaces counts as empty.
        AlertDialog dialog = addEntry(activity, "Nothing", "  ");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.entry_link_required), ShadowToast.getTextOfLatestToast());
        // A null default means the key was never written, so a refused entry leaves storage
        // untouched.
        assertNull(activity.prefs.getString("savedQRdata", null));
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void aTapPlaysTheEntryBehindTheAdsGate() {
        // commit, not apply, finishes the write before the activity reads the preference during
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("savedQRdata", 0).edit()
                .putString("savedQRdata", "[{\"name\":\"News\",\"url\":\"http://h/news.m3u8\"}]").commit();
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent gate = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdLoaderActivity.class.getName(), gate.getComponent().getClassName());
        // The gate carries the real destination as a parcelable extra under "finalIntent"; the
        // player starts only after the gate.
        Intent player = gate.getParcelableExtra("finalIntent");
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://h/news.m3u8", player.getStringExtra("mediaFileUrlOrPath"));
    }
}
