/*
 * Tests the notes list for the logged-in user's current shop against a stub API server that is
 * reset before each test. Each test saves a login and builds the main screen, then the home
 * screen, then the notes screen. Each later screen is built from the intent the one before it
 * started. The list loads asynchronously, so results are polled with waitFor. One test expects the
 * two seeded notes in the list, and the other empties the seed first and expects the empty-list
 * message.
 */
package com.taltevik.sale.activity.note;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notes list of the current shop (alice's default shop 2001 has two notes in the seed). */
@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so a test can change its seed before any screen loads from it.
        server = resetServer();
    }

    private NoteActivity openNotes() {
        saveLogin("1001", "alice2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();
        // Calling the button handler directly, with no view, makes the home screen start the notes
        // screen; that started intent then builds NoteActivity.
        home.notesButtonPress(null);
        return Robolectric.buildActivity(NoteActivity.class, nextStartedActivity(home)).setup().get();
    }

    @Test
    public void listsTheShopsNotes() {
        NoteActivity notes = openNotes();
        ListView list = notes.findViewById(R.id.noteListView);

        // The adapter fills only after the notes arrive, so its count is polled rather than read
        // once.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Restock the paper bags on Friday.", ((TextView) first.findViewById(R.id.noteCellContentText)).getText().toString());
        assertEquals("2024-06-03", ((TextView) first.findViewById(R.id.noteCellDateText)).getText().toString());
        // the loading overlay is gone, so the list shows
        assertEquals(View.GONE, ((View) notes.findViewById(R.id.loadingIndicatorTitleText).getParent()).getVisibility());
    }

    @Test
    public void noNotesShowsTheEmptyMessage() throws Exception {
        // This must happen before openNotes, because the notes screen asks for its list while it
        // is being set up.
        server.seed().put("notes", new JSONArray());
        NoteActivity notes = openNotes();
        TextView message = notes.findViewById(R.id.loadingIndicatorTitleText);

        String expected = notes.getString(R.string.note_no_notes);
        assertTrue(waitFor(() -> expected.equals(message.getText().toString())));
        // The list stays empty while the overlay shows the message in place of the notes.
        assertEquals(0, ((ListView) notes.findViewById(R.id.noteListView)).getAdapter().getCount());
    }
}
