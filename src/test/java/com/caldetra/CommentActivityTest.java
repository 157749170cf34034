/*
 * Tests the feedback form, both when it is sent and when it is refused. The send helper taps the
 * send button, confirms the consent dialog, and runs pending main looper work. Each test then
 * waits for a toast that reports the outcome. When the user is logged in, the form is prefilled
 * with their name and email, and the message field opens with three blank lines and device
 * details.
 */
package com.caldetra;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.caldetra.activities.CommentActivity;
import com.caldetra.activities.VenuesListActivity;
import com.caldetra.rest.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentActivityTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Taps send and answers the consent prompt. */
    private static void send(Activity comments) {
        // The consent dialog appears only after the form passes its field checks, so this helper
        // needs a valid form.
        comments.findViewById(R.id.comments_send).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof AlertDialog && consent.isShowing());
        ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the confirmation, so that the request gets started.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedbackFromTheDrawerIsSent() throws Exception {
        User user = loggedInUser();
        VenuesListActivity venues = launch(VenuesListActivity.class, null);
        venues.findViewById(R.id.nav_drawer_send_comments).performClick();
        final Activity comments = next(venues);
        assertTrue(comments instanceof CommentActivity);
        assertEquals(user.firstName, text(comments, R.id.comments_first_name));
        assertEquals(user.lastName, text(comments, R.id.comments_last_name));
        assertEquals(user.email, text(comments, R.id.comments_email));
        assertTrue(text(comments, R.id.comments_message).startsWith("\n\n\nDevice Name: "));

        ((EditText) comments.findViewById(R.id.comments_message)).getText().insert(0, "More shade, please");
        send(comments);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(comments.getString(R.string.Comment_sent_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackNotSentIsToldAndLeavesTheFormUsable() throws Exception {
        CommentActivity comments = launch(CommentActivity.class, null);
        comments.findViewById(R.id.comments_send).performClick();
        assertNotNull(((EditText) comments.findViewById(R.id.comments_first_name)).getError());
        assertNotNull(((EditText) comments.findViewById(R.id.comments_last_name)).getError());
        assertNotNull(((EditText) comments.findViewById(R.id.comments_email)).getError());
        // With the name and email fields empty, the form only marks its errors and never asks for
        // consent.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) comments.findViewById(R.id.comments_first_name)).setText("Ann");
        ((EditText) comments.findViewById(R.id.comments_last_name)).setText("Lee");
        ((EditText) comments.findViewById(R.id.comments_email)).setText(newEmail());
        // The stand-in refuses feedback without text.
        ((EditText) comments.findViewById(R.id.comments_message)).setText("");
        send(comments);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(comments.getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        // After the refusal, the consent dialog is no longer showing and the form stays on screen
        // for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
