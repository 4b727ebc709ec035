/*
 * Drives the account screens end to end against a service made ready by createReadyService:
 * searching providers, adding, editing and deleting an account, and the account list's buttons.
 * Results that arrive later are waited for through await, with listed waiting for list rows and
 * awaitToast for a toast's text. ProviderAddActivity's fields are reached by their position in one
 * LinearLayout, so the tests depend on that child order.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvirio.hotspot.ServiceTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends ServiceTestBase {

    /**
     * Waits until the adapter has at least one row, then has Robolectric build the row views,
     * which performItemClick on the returned list needs; a list that stays empty never satisfies
     * the wait.
     */
    private ListView listed(android.app.ListActivity a) throws Exception {
        await("list", () -> a.getListAdapter() != null && a.getListAdapter().getCount() > 0);
        ListView list = a.getListView();
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Only the most recent toast is compared, so the wait passes once the latest toast carries
     * this text.
     */
    private void awaitToast(String text) throws Exception {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchFindsProvidersAndOpensTheAddScreen() throws Exception {
        createReadyService();
        ProviderListActivity a = Robolectric.buildActivity(ProviderListActivity.class).setup().get();
        a.findViewById(R.id.provider_list_search_button).performClick();
        // An empty search box is refused at once, so this toast is checked without waiting.
        assertEquals(a.getString(R.string.enter_search_query), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.provider_list_search_box)).setText("nothing like it");
        a.findViewById(R.id.provider_list_search_button).performClick();
        // A query that matches nothing is answered later, hence the wait for the no-results toast.
        awaitToast(a.getString(R.string.no_results_found));
        ((EditText) a.findViewById(R.id.provider_list_search_box)).setText("air");
        a.findViewById(R.id.provider_list_search_button).performClick();
        shadowOf(listed(a)).performItemClick(0);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(ProviderAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Login", add.getStringExtra("usernameLabel"));
        assertEquals(2002, add.getIntExtra("provId", 0));
    }

    private ProviderAddActivity addScreen(Intent extras) {
        return Robolectric.buildActivity(ProviderAddActivity.class, extras).setup().get();
    }

    /**
     * Children of provider_add_layout by position: 2 is the user name label, 3 and 5 the user name
     * and secret boxes, 6 the terms link, 7 save and 8 delete.
     */
    private View child(ProviderAddActivity a, int i) {
        return ((LinearLayout) a.findViewById(R.id.provider_add_layout)).getChildAt(i);
    }

    @Test
    public void addEditAndDeleteAnAccount() throws Exception {
        createReadyService();
        Intent extras = new Intent().putExtra("name", "Cafe Net").putExtra("usernameLabel", "Member number")
                .putExtra("tncLabel", "Cafe Net terms").putExtra("tncUrl", "https://wsapi.ixvirio.com/terms")
                .putExtra("provId", 2001);
        ProviderAddActivity add = addScreen(extras);
        assertEquals("Member number", ((TextView) child(add, 2)).getText().toString());
        ((EditText) child(add, 3)).setText("member-7");
        ((EditText) child(add, 5)).setText("secret");
        // Saving shows the added toast and finishes the screen; the terms link still answers a
        // click afterwards and opens a page whose url extra is the tncUrl extra.
        child(add, 7).performClick();
        awaitToast(add.getString(R.string.credential_added_successfully));
        assertTrue(add.isFinishing());
        child(add, 6).performClick();
        assertEquals("https://wsapi.ixvirio.com/terms", shadowOf(add).getNextStartedActivity().getStringExtra("url"));

        CredentialListActivity list = Robolectric.buildActivity(CredentialListActivity.class).setup().get();
        // The saved account is the list's first row; tapping it reopens the add screen in editing
        // mode for provId 2001.
        shadowOf(listed(list)).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("editing", false));
        assertEquals(2001, edit.getIntExtra("provId", 0));

        ProviderAddActivity editing = addScreen(edit);
        ((EditText) child(editing, 3)).setText("member-8");
        child(editing, 7).performClick();
        awaitToast(editing.getString(R.string.credential_updated_successfully));
        // Each pass opens a fresh editing screen for the same account and confirms the delete
        // dialog: the first delete succeeds, and the second finds the account already gone and
        // shows the failure toast.
        for (int id : new int[] {R.string.credential_removed_successfully, R.string.failed_to_delete_credential}) {
            ProviderAddActivity deleting = addScreen(edit);
            child(deleting, 8).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitToast(deleting.getString(id));
        }
    }

    @Test
    public void credentialListAddDoneAndLeaveEarly() throws Exception {
        createReadyService();
        CredentialListActivity a = Robolectric.buildActivity(CredentialListActivity.class).setup().get();
        // Without the show_registration_done_button extra the done button is hidden; with it, done
        // opens the usage screen and finishes the list.
        assertEquals(View.GONE, a.findViewById(R.id.credential_list_layout_done_button).getVisibility());
        a.findViewById(R.id.credential_list_layout_add_button).performClick();
        assertEquals(ProviderListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        CredentialListActivity done = Robolectric.buildActivity(CredentialListActivity.class,
                new Intent().putExtra("show_registration_done_button", true)).setup().get();
        done.findViewById(R.id.credential_list_layout_done_button).performClick();
        assertEquals(HotspotUsageScreenActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());

        // An exception thrown on a background thread reaches the default uncaught handler, so it
        // is swapped for one that collects errors; the finally block puts the old handler back for
        // later tests.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Stepping through create to pause without setup leaves the screen before its list has
            // loaded; the half-second sleep then lets the late query's thread run, and "[]" means
            // it threw nothing.
            Robolectric.buildActivity(CredentialListActivity.class).create().start().resume().pause();
            ShadowLooper.idleMainLooper(); // the list's query starts after the screen was left
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
