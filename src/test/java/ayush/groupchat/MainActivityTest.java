/*
 * Runs MainActivity and UserShow under Robolectric against the process-wide in-memory
 * FirebaseDatabase and checks the name prompt, the loading spinner, the message list, sending, and
 * the user list. The name is kept under "name" in the "My Data" SharedPreferences, and each test
 * either stores it first or types it into the prompt. Database writes reach listeners only as
 * tasks posted to the main looper. So every test runs idle() after writing and before it reads the
 * database or checks the screen.
 */
package ayush.groupchat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Each job of the chat, with MainActivity launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both references point into one tree shared by the whole process, so a test sees whatever an
     * earlier test left unless it is cleared.
     */
    private final DatabaseReference messages = FirebaseDatabase.getInstance().getReference("messages");
    private final DatabaseReference users = FirebaseDatabase.getInstance().getReference("users");

    @Before
    public void emptyDatabase() {
        // Setting null removes the node and any children, so each test starts with no messages and
        // no users.
        messages.setValue(null);
        users.setValue(null);
    }

    @Test
    public void firstLaunchSavesTheNameAndRegistersTheUser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter Username", text(prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)));

        enterName(prompt, "Ann");
        // Runs only the queued OK press and not the database answers, so the spinner can still be
        // seen showing before the message list arrives.
        shadowOf(getMainLooper()).runOneTask();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Fetching Messages", shadowOf(spinner).getMessage());
        assertEquals("Ann", activity.getSharedPreferences("My Data", Context.MODE_PRIVATE).getString("name", null));

        // Runs the posted deliveries, which include the registration write and the first answer
        // from "messages".
        idle();
        DataSnapshot registered = read(users);
        assertEquals(1, registered.getChildrenCount());
        // The user was pushed under a generated key, so the only child is read through the
        // iterator rather than by name.
        assertEquals("Ann", registered.getChildren().iterator().next().child("Username").getValue(String.class));
        // The answer from "messages" (an empty chat) takes the spinner down.
        assertFalse(spinner.isShowing());
    }

    @Test
    public void firstLaunchWithAnEmptyNameFinishesWithoutSaving() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        enterName((AlertDialog) ShadowDialog.getLatestDialog(), "");
        idle();

        assertTrue(activity.isFinishing());
        assertNull(activity.getSharedPreferences("My Data", Context.MODE_PRIVATE).getString("name", null));
        assertEquals(0, read(users).getChildrenCount());

        // A second launch shows the prompt again because nothing was saved the first time, and
        // this time it is cancelled instead of confirmed.
        MainActivity cancelled = Robolectric.setupActivity(MainActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue("Back on the prompt closes the app", cancelled.isFinishing());
    }

    @Test
    public void returningUserIsGreetedAndGetsTheMessages() {
        // The name is stored before launch so no prompt appears, and the message is written first
        // so the first delivery already holds one row.
        storeName("Bob");
        send("Ann", "hi");
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launch.get();

        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue("no name prompt, only the spinner", spinner instanceof ProgressDialog);
        assertEquals("Bob", ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isShowing());
        assertEquals(1, rows(activity, R.id.rvMessage).size());

        launch.destroy();
        send("Cid", "late");
        idle();
        assertEquals("a closed chat still listens", 1, activity.c);
    }

    @Test
    public void chatListShowsEachMessageInTheOrderSent() {
        storeName("Bob");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertFalse("spinner stays up in an empty chat", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, rows(activity, R.id.rvMessage).size());

        ((EditText) activity.findViewById(R.id.etMessage)).setText("draft");
        // Push keys grow with each call, so the TreeMap keeps sent order. For example, two pushes
        // in millisecond 5 get keys -5000 and -5001, and "first" sorts above "second".
        send("Ann", "first");
        send("Cid", "second");
        idle();
        assertEquals("draft", text(activity.findViewById(R.id.etMessage)));
        List<View> rows = rows(activity, R.id.rvMessage);
        assertEquals(2, rows.size());
        assertEquals("Ann", text(rows.get(0).findViewById(R.id.tvUserName)));
        assertEquals("first", text(rows.get(0).findViewById(R.id.tvMessage)));
        assertEquals("Cid", text(rows.get(1).findViewById(R.id.tvUserName)));
        assertEquals("second", text(rows.get(1).findViewById(R.id.tvMessage)));
    }

    @Test
    public void sendPushesTheTextUnderTheUsersNameAndClearsTheField() {
        storeName("Bob");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();

        EditText field = (EditText) activity.findViewById(R.id.etMessage);
        field.setText("hello");
        activity.findViewById(R.id.btnSend).performClick();
        // The field is cleared at the click, before any posted delivery runs.
        assertEquals("", field.getText().toString());
        idle();
        DataSnapshot sent = read(messages);
        assertEquals(1, sent.getChildrenCount());
        DataSnapshot message = sent.getChildren().iterator().next();
        assertEquals("hello", message.child("Message").getValue(String.class));
        assertEquals("Bob", message.child("Username").getValue(String.class));
        assertEquals("hello", text(rows(activity, R.id.rvMessage).get(0).findViewById(R.id.tvMessage)));

        // The field is empty after the first send, so this click checks that nothing more is
        // written.
        activity.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals("an empty field sends nothing", 1, read(messages).getChildrenCount());
    }

    @Test
    public void usersButtonListsEveryRegisteredUser() {
        storeName("Bob");
        users.push().child("Username").setValue("Ann");
        users.push().child("Username").setValue("Bob");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();

        activity.findViewById(R.id.btnShowUser).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserShow.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the intent, so the test builds UserShow from it by hand.
        ActivityController<UserShow> show = Robolectric.buildActivity(UserShow.class, started).setup();
        UserShow userShow = show.get();
        idle();
        List<View> rows = rows(userShow, R.id.rvUser);
        assertEquals(2, rows.size());
        assertEquals("Ann", text(rows.get(0).findViewById(R.id.tvUserName)));
        assertEquals("Bob", text(rows.get(1).findViewById(R.id.tvUserName)));

        show.destroy();
        users.push().child("Username").setValue("Cid");
        idle();
        assertEquals("a closed list still listens", 2, userShow.c);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including any tasks those tasks post.
        shadowOf(getMainLooper()).idle();
    }

    private static void storeName(String name) {
        // commit() writes at once, so the name is in place before the activity reads it at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("My Data", Context.MODE_PRIVATE).edit().putString("name", name).commit();
    }

    private void send(String username, String message) {
        // Each child write notifies listeners on its own. A listener on "messages" may first get a
        // snapshot holding only Username, and then a second one with Message as well.
        DatabaseReference row = messages.push();
        row.child("Username").setValue(username);
        row.child("Message").setValue(message);
    }

    /** Types the name in the prompt and presses OK; the dialog handles the press when the looper runs. */
    private static void enterName(AlertDialog prompt, String name) {
        // The prompt's text box must be the first child of the dialog's custom frame, or the cast
        // fails.
        ViewGroup custom = (ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The value at the reference now, as a listener gets it. */
    private static DataSnapshot read(DatabaseReference reference) {
        // A one-element array lets the anonymous listener hand back its result, since it can only
        // capture effectively final locals.
        final DataSnapshot[] value = new DataSnapshot[1];
        // Adding a listener posts the current value at once, and the idle() below runs that post.
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        // A missing node still gives a snapshot, with a child count of 0.
        return value[0];
    }

    /** The rows the list shows, laid out as on a screen. */
    private static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // The RecyclerView makes its row views only during layout, so it is measured and laid out
        // at an exact 480 by 800 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
