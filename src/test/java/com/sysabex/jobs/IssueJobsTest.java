/*
 * Fills in the hub's issue and feedback pages as a user would, then checks what the server stored
 * in issues/1/issue.json and the attachment files beside it. The helpers navigate the pages.
 * openPage opens the menu and then an entry. edit goes through the separate EditTextController
 * page and comes back. choose and chooseFile work through dialog windows found by class. Every
 * page switch is awaited through Controller.getCurrent(), and page() and click() act on whichever
 * page is current. The order of steps therefore matters: a click issued before the wait finishes
 * would hit the previous page.
 */
package com.sysabex.jobs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sysabex.sdk.Sysabex;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.ControllerFactory;
import com.sysabex.service.controllers.EditTextController;
import com.sysabex.service.controllers.PostFeedbackController;
import com.sysabex.service.controllers.PostIssueController;
import com.sysabex.service.controllers.RequirementController;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.views.EllipsizingTextView;
import com.sysabex.service.views.FileChooseDialog;
import com.sysabex.service.views.SelectorDialog;
import com.sysabex.test.HubHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * H9, S5 and H10: the issue and feedback pages, and what the stand-in server stores of a sent
 * report (issues/<n>/issue.json and the attachment files).
 */
@RunWith(RobolectricTestRunner.class)
public class IssueJobsTest extends HubHarness {

    private void openPage(int entry, Class<? extends Controller> page) throws Exception {
        Sysabex.showMenu();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        click(entry);
        waitFor(() -> page.isInstance(Controller.getCurrent()));
    }

    /**
     * Tapping a field opens the text editor page. The text is set there, and the action button
     * saves it and returns to the given page.
     */
    private void edit(int field, String text, Class<? extends Controller> page) throws Exception {
        click(field);
        waitFor(() -> Controller.getCurrent() instanceof EditTextController);
        ((EditText) page().findViewById(R.id.edit_text)).setText(text);
        click(R.id.action_button);
        waitFor(() -> page.isInstance(Controller.getCurrent()));
    }

    /**
     * Opens the selector's dialog and clicks the item at the given position. Returns the spinner
     * text shown afterwards, so callers can check which label was chosen.
     */
    private String choose(int selector, int position) throws Exception {
        page().findViewById(selector).findViewById(R.id.spinner_holder).performClick();
        shadowOf(list(SelectorDialog.class, R.id.list)).performItemClick(position);
        return ((TextView) page().findViewById(selector).findViewById(R.id.spinner_content)).getText().toString();
    }

    /**
     * Clicks every list entry whose file name matches. If nothing matches, no attachment is added
     * and nothing fails here.
     */
    private void chooseFile(String name) throws Exception {
        click(R.id.from_lib);
        ListView files = list(FileChooseDialog.class, R.id.files_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(files).performItemClick(i);
            }
        }
    }

    private ListView list(Class<? extends View> dialog, int id) throws Exception {
        // Waits until the dialog is attached and its list has an adapter, so items can be counted
        // and clicked.
        waitFor(() -> window(dialog) != null && ((ListView) window(dialog).findViewById(id)).getAdapter() != null);
        return (ListView) window(dialog).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private int attachments() {
        return ((ViewGroup) page().findViewById(R.id.attach_list)).getChildCount();
    }

    private JSONObject storedIssue() throws Exception {
        File issue = new File(mServerData, "issues/1/issue.json");
        // The first stored issue lands in issues/1, and the server writes it some time after send,
        // hence the wait.
        waitFor(issue::isFile);
        return new JSONObject(new String(Files.readAllBytes(issue.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void issueWithItsFieldsFileAndAppsExtraDataReachesTheServer() throws Exception {
        Sysabex.initialize(mApp);
        authorized();
        // The listener's entry appears in the stored issue under "extra".
        Sysabex.setBeforeSendIssueListener(data -> data.put("cart", "3 items"));
        // The tester starts test 101, so the issue is linked to it.
        HashMap<String, Object> test = new HashMap<>();
        test.put("id", 101L);
        ControllerFactory.startPage(7, test);
        waitFor(() -> Controller.getCurrent() instanceof RequirementController && text(R.id.req_title).length() > 0);
        // The test is started and its prompt answered, after which no page is open.
        click(R.id.start);
        answer();
        waitFor(() -> Controller.getCurrent() == null);
        openPage(R.id.post_issue, PostIssueController.class);

        // The issue page takes its title from the started test's requirement and starts out
        // attached to it. The detach button toggles the link.
        assertEquals("Sign in with a valid account", text(R.id.issue_title));
        assertEquals(mApp.getString(R.string.issue_attached), text(R.id.attach_issue_title));
        click(R.id.detach);
        assertEquals(mApp.getString(R.string.issue_detached), text(R.id.attach_issue_title));
        click(R.id.detach);
        assertEquals(mApp.getString(R.string.issue_attached), text(R.id.attach_issue_title));

        edit(R.id.summary, "Cart badge stays at 0", PostIssueController.class);
        assertEquals("Cart badge stays at 0", text(R.id.summary));
        ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "Tap Add to cart; the badge stays at 0."));
        ((EllipsizingTextView) page().findViewById(R.id.description)).onTextContextMenuItem(android.R.id.paste);
        assertEquals("Tap Add to cart; the badge stays at 0.", text(R.id.description));
        // Selector positions map to stored values plus one: type position 0 ("Bug") is stored as
        // tracker 1, and priority position 2 ("High") as priority 3.
        assertEquals("Bug", choose(R.id.type_selector, 0));
        assertEquals("High", choose(R.id.prior_selector, 2));
        // The file is written into the app's folder, which the file chooser lists.
        Files.write(new File(Sysabex.getAppDir(), "notes.txt").toPath(), "cart log".getBytes(StandardCharsets.UTF_8));
        chooseFile("notes.txt");
        waitFor(() -> attachments() == 1);

        click(R.id.action_button);

        JSONObject stored = storedIssue();
        // The stored rid is the started test's id, 101.
        assertEquals(101, stored.getLong("rid"));
        assertEquals("3 items", stored.getJSONObject("extra").getString("cart"));
        assertEquals(80, stored.getJSONObject("device_env").getInt("battery_level"));
        JSONObject issue = stored.getJSONObject("issue");
        assertEquals("Cart badge stays at 0", issue.getString("subject"));
        assertEquals("Tap Add to cart; the badge stays at 0.", issue.getString("description"));
        assertEquals(1, issue.getInt("tracker"));
        assertEquals(3, issue.getInt("priority"));
        assertEquals("notes.txt", issue.getJSONArray("attachments").getJSONObject(0).getString("path"));
        // The attachment's bytes are copied to the server beside issue.json.
        assertEquals("cart log", new String(Files.readAllBytes(new File(mServerData, "issues/1/notes.txt").toPath()), StandardCharsets.UTF_8));
        waitFor(() -> mApp.getString(R.string.issue_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UberService.instance().getUberView().isUTPageVisible());
    }

    @Test
    public void incompleteIssueAndTooLargeFileAreRefused() throws Exception {
        Sysabex.initialize(mApp);
        authorized();
        openPage(R.id.post_issue, PostIssueController.class);

        // Each send is refused with one warning, in this order: both fields empty, then summary
        // missing, then description missing, then type not chosen, then severity not chosen.
        click(R.id.action_button);
        assertEquals(mApp.getString(R.string.warn_sum_descr), answer());
        edit(R.id.description, "The badge stays at 0.", PostIssueController.class);
        click(R.id.action_button);
        assertEquals(mApp.getString(R.string.warn_summary), answer());
        edit(R.id.description, "", PostIssueController.class);
        edit(R.id.summary, "Cart badge", PostIssueController.class);
        click(R.id.action_button);
        assertEquals(mApp.getString(R.string.warn_description), answer());
        edit(R.id.description, "The badge stays at 0.", PostIssueController.class);
        click(R.id.action_button);
        assertEquals(mApp.getString(R.string.type_not_chosen), answer());
        choose(R.id.type_selector, 1);
        // The hub takes one issue request per 100 ms.
        Thread.sleep(150);
        click(R.id.action_button);
        assertEquals(mApp.getString(R.string.severity_not_chosen), answer());

        // A file of 1 MiB plus one byte is refused with attach_size_warn, formatted with 1, and is
        // not attached.
        Files.write(new File(Sysabex.getAppDir(), "big.log").toPath(), new byte[1024 * 1024 + 1]);
        chooseFile("big.log");
        assertEquals(mApp.getString(R.string.attach_size_warn, 1), answer());
        assertEquals(0, attachments());
        // No issues folder on the server means nothing was sent.
        assertFalse(new File(mServerData, "issues").exists());
    }

    @Test
    public void feedbackWithScreenshotAndRatingIsStoredWithTrackerMinusOne() throws Exception {
        // The project's report type is "feedback": the server restarts on its port with that seed.
        restartServer("project.props", "rt", "feedback");
        // The screenshot is taken while an activity is resumed.
        Robolectric.buildActivity(Activity.class).setup();
        Sysabex.initialize(mApp);
        authorized();

        // takeScreenshot opens the feedback page with the capture already attached.
        Sysabex.takeScreenshot();
        waitFor(() -> Controller.getCurrent() instanceof PostFeedbackController);
        assertEquals(1, attachments());
        click(R.id.btn_send);
        // Sending without a description is refused with warn_feedback.
        assertEquals(mApp.getString(R.string.warn_feedback), answer());
        edit(R.id.description, "Checkout is slow", PostFeedbackController.class);
        ((RatingBar) page().findViewById(R.id.severity_bar)).setRating(4);
        click(R.id.btn_send);

        JSONObject issue = storedIssue().getJSONObject("issue");
        // Feedback is stored with tracker -1, and the star rating of 4 becomes priority 4.
        assertEquals(-1, issue.getInt("tracker"));
        assertEquals(4, issue.getInt("priority"));
        assertEquals("Checkout is slow", issue.getString("description"));
        JSONArray attachments = issue.getJSONArray("attachments");
        byte[] jpeg = Files.readAllBytes(new File(mServerData, "issues/1/" + attachments.getJSONObject(0).getString("path")).toPath());
        // The first two bytes must be the JPEG start-of-image marker, 0xFF then 0xD8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        waitFor(() -> mApp.getString(R.string.issue_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The sent screenshot is removed from the app's folder.
        assertEquals(0, new File(Sysabex.getAppDir(), "UT-Screenshots").list().length);
        // After sending, the feedback page closes and no controller is current.
        assertNull(Controller.getCurrent());
    }
}
