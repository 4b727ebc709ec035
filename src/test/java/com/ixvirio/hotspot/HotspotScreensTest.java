/*
 * Robolectric tests for two prompts: the hotspot terms dialog and the dialog for an often-seen
 * secured network. termsPrompt opens the terms activity with a bundle and checks the connect-to
 * request it sends to the service first. The tests then press dialog buttons and check the back
 * end, finishing, and the service actions that follow. The often-seen tests seed a
 * HotspotOftSeenStore with one scan and a pending notice, open the dialog, and check password
 * validation, the help and no buttons, and the state stored afterwards.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class HotspotScreensTest extends ServiceTestBase {

    /**
     * The bundle holds a hex-encoded SSID, a BSSID without colons, a message and a terms URL.
     * Idling the main looper lets the activity's posted work run before the first service intent
     * is read.
     */
    private HotspotDisplayTCActivity termsPrompt() throws Exception {
        createReadyService();
        Bundle b = new Bundle();
        b.putString("ssid", hex("Air_Port"));
        b.putString("bssid", "001122334488");
        b.putString("msg", "Accept the terms of this hotspot");
        b.putString("url", "https://wsapi.ixvirio.com/terms");
        HotspotDisplayTCActivity a = Robolectric.buildActivity(HotspotDisplayTCActivity.class,
                new Intent().putExtra("bundle", b)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent connectTo = nextServiceAction();
        assertEquals(HotspotService.SERVICE_CONNECT_TO, connectTo.getAction());
        assertEquals(hex("Air_Port"), connectTo.getStringExtra("ssid"));
        return a;
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null. It finds
     * the password field without knowing its id.
     */
    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idling after the click runs the handlers the click posted before the caller asserts
     * anything.
     */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        // After a press that opens a new dialog, this returns the new dialog rather than the one
        // pressed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void acceptingHotspotTermsAcceptsAndLogsIn() throws Exception {
        HotspotDisplayTCActivity a = termsPrompt();
        // Accepting records the terms for the hex SSID in the stub back end and finishes the
        // activity.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(backend.acceptedTerms.contains(hex("Air_Port")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void decliningReadingAndLeavingTheHotspotTerms() throws Exception {
        HotspotDisplayTCActivity a = termsPrompt();
        // Tapping the read-terms message starts an activity carrying the URL. Declining afterwards
        // sends disable-network for the same colon-less BSSID.
        dialog().findViewById(R.id.tc_read_terms_msg).performClick();
        assertEquals("https://wsapi.ixvirio.com/terms", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent disable = nextServiceAction();
        assertEquals(HotspotService.SERVICE_DISABLE_NETWORK, disable.getAction());
        assertEquals("001122334488", disable.getStringExtra("bssid"));

        // A second activity with an empty bundle is paused at once. The loop drains every started
        // service and keeps the last, which must carry the DisplayTC action.
        HotspotDisplayTCActivity left = Robolectric.buildActivity(HotspotDisplayTCActivity.class,
                new Intent().putExtra("bundle", new Bundle())).setup().pause().get();
        ShadowLooper.idleMainLooper();
        Intent displayTC = null;
        for (Intent i; (i = shadowOf(left).getNextStartedService()) != null; ) {
            displayTC = i;
        }
        assertEquals("com.ixvirio.hotspot.HotspotService.DisplayTC", displayTC.getAction());
        assertTrue(left.isFinishing());
    }

    /**
     * Returns an open store, so each caller must call dbClose.
     */
    private HotspotOftSeenStore store() {
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        store.dbOpen();
        return store;
    }

    /**
     * Seeds the store with one WPA2 scan of HomeNet at -50 and a pending notice, and closes it
     * before the dialog opens so the dialog reads what was written.
     */
    private OftSeenHotspotDialog oftSeenDialog() {
        HotspotOftSeenStore store = store();
        store.setCurrentTime(HotspotUtil.timeNow());
        store.submit(scan("HomeNet", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -50));
        store.setNotificationPending("HomeNet", "aa:bb:cc:dd:ee:ff", true);
        store.dbClose();
        return Robolectric.buildActivity(OftSeenHotspotDialog.class, new Intent().putExtra("ssid", "HomeNet")
                .putExtra("bssid", "aa:bb:cc:dd:ee:ff")).setup().get();
    }

    /**
     * Types into the first EditText in the dialog, presses OK and returns the latest dialog: an
     * error dialog if one opened, otherwise the same dialog.
     */
    private AlertDialog enter(AlertDialog passwordDialog, String password) {
        EditText input = find(passwordDialog.getWindow().getDecorView(), EditText.class);
        input.setText(password);
        press(passwordDialog, DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void oftSeenFlowOpensTheDialog() throws Exception {
        createReadyService();
        // peekNextStartedActivity does not consume the intent, so await can poll it repeatedly.
        send(new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT).putExtra("ssid", "HomeNet"));
        await("dialog opened", () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && OftSeenHotspotDialog.class.getName().equals(i.getComponent().getClassName())
                    && "HomeNet".equals(i.getStringExtra("ssid"));
        });
    }

    @Test
    public void yesWithAGoodPasswordAddsTheNetwork() throws Exception {
        connect(null, null);
        OftSeenHotspotDialog a = oftSeenDialog();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog password = dialog();
        // An empty entry and the 5-character "short" each open an error dialog while the password
        // dialog stays up. The 12-character "longpassword" is accepted.
        AlertDialog error = enter(password, "");
        assertNotSame(password, error);
        assertEquals(a.getString(R.string.please_make_entry), shadowOf(error).getMessage().toString());
        assertTrue(password.isShowing());
        error = enter(password, "short");
        assertEquals(a.getString(R.string.password_must_be_8_chars), shadowOf(error).getMessage().toString());
        enter(password, "longpassword");
        assertTrue(configured("HomeNet"));
        assertFalse(password.isShowing());
        assertTrue(a.isFinishing());
        HotspotOftSeenStore store = store();
        // After a successful add, the first non-learning entry has state 2 and no notice is
        // pending.
        assertEquals(2, store.getNonLearning()[0].state);
        assertFalse(store.isNotificationPending());
        store.dbClose();
    }

    @Test
    public void helpAndNoPutTheNoticeOff() throws Exception {
        OftSeenHotspotDialog help = oftSeenDialog();
        // The negative button opens the help screen whose class name is in resources, and the
        // neutral button is "no". Both finish their activity.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(help.getString(R.string.hnd_help_screen_class),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
        OftSeenHotspotDialog no = oftSeenDialog();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(no.isFinishing());
        HotspotOftSeenStore store = store();
        assertFalse(store.isNotificationPending());
        assertEquals(3, store.getNonLearning()[0].state);
        store.dbClose();
        // The sent-intent count is read straight from the hotspot table of oftseen.db. It must be
        // 1 after the two dialogs above.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("oftseen.db").getPath(), null, 0);
        try (android.database.Cursor c = db.rawQuery("SELECT numSentIntent FROM hotspot", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        db.close();
    }
}
