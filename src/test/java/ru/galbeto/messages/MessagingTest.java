/*
 * Drives the messaging flows end to end under Robolectric: each test signs a user in against a
 * local StandInServer started in setUp, acts through the real MainActivity, its fragments and
 * adapters, and then checks both what the screens show and what the server's API and staff
 * commands report. setUp gives every test a fresh process state and two users who share the
 * password "pw", and tearDown stops the app's services before the server. The static helpers read
 * list adapters by view name through TestSupport.find, so they work only while the matching screen
 * is shown. Any helper that touches app needs signIn to have run first.
 */
package ru.galbeto.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.ActionMenuView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import ru.galbeto.messages.adapter.ContactsListAdapter;
import ru.galbeto.messages.adapter.MessagesArrayAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.PollService;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.util.CacheStorage;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.pump;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

/** The messaging jobs through the real screens: Anna's app, Boris on the stand-in's staff console. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * ANNA is always the account the app signs in as and the recipient of every say(); BORIS
     * writes to it through the staff console and reads it back through as().
     */
    static final String ANNA = "anna@example.org";
    static final String BORIS = "boris@example.org";
    private StandInServer server;
    /**
     * Set only by signIn, so tests that never sign in leave it null and must not call
     * openConversation, shownFolder or moveMenu.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        server = TestSupport.startServer();
        // The third argument is the display name that screens show, which tests look up directly,
        // as with find("Борис") after blacklisting.
        server.addUser(ANNA, "pw", "Анна");
        server.addUser(BORIS, "pw", "Борис");
    }

    @After
    public void tearDown() {
        TestSupport.stopServices();
        server.stop();
    }

    /** Anna's app, started with her account saved. */
    private MainActivity signIn() throws Exception {
        // The account is stored before the activity is built, and the test then expects
        // MainActivity to land on ContactsFragment without a login screen.
        AppController.setEmail(ANNA);
        AppController.setPassword("pw");
        // ActivityController.setup() runs create, start, postCreate, resume and visible, so the
        // activity is live before waitForScreen checks it.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(app.get(), ContactsFragment.class);
        return app.get();
    }

    private void say(String from, String text) {
        // The staff command has the form "say <from> <to> <text>" and always targets ANNA;
        // anything other than code 0 in the reply fails the test at once, whereas the blacklist
        // test expects code -2 from the same command.
        assertTrue(server.staff("say " + from + " " + ANNA + " " + text).contains("\"code\":0"));
    }

    /** Whether the device has a network, and whether the server is in reach through it. */
    private void setNetwork(boolean network, boolean reach) throws Exception {
        // The two flags are independent: connected() sets the device's network state and the
        // messages.server property picks the address, so setNetwork(true, false) gives a device
        // that reports a network while its requests cannot reach the server.
        TestSupport.connected(network);
        System.setProperty("messages.server", reach ? server.baseUrl() : TestSupport.unreachableServer());
    }

    static void openFolder(MainActivity activity, int folder) {
        // Goes through onNavigationItemSelected just as a drawer tap does; folder ids such as 1,
        // -3 and -4 are used directly as menu item ids of nav_view.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(folder));
    }

    static ContactsListAdapter contacts() {
        // find returns null while the contacts list is not on screen, and getAdapter on that null
        // then throws, which is why callers check find("lister") first.
        return (ContactsListAdapter) ((ListView) find("lister")).getAdapter();
    }

    static MessagesArrayAdapter messages() {
        return (MessagesArrayAdapter) ((ListView) find("conversation")).getAdapter();
    }

    /** The message shown with the given text, or null. */
    static ConversationMessage message(String text) {
        // A linear search by body, so the first match wins when two messages share a text; the
        // tests keep message bodies unique.
        for (ConversationMessage message : messages().getMessages()) {
            if (message.getBody().equals(text)) {
                return message;
            }
        }
        return null;
    }

    /** Opens the first contact's conversation and waits for its messages. */
    private void openConversation(int shown) throws Exception {
        // The null check comes first because contacts() would throw while the list view is not yet
        // in place.
        waitFor("the contact", () -> find("lister") != null && contacts().getCount() > 0);
        ((ListView) find("lister")).performItemClick(null, 0, 0);
        waitForScreen(app.get(), MessagesFragment.class);
        // shown is a lower bound: with 30 messages on the server the first page holds only 25, so
        // the conversation test passes 25.
        waitFor("the messages", () -> messages().getMessagesCount() >= shown);
    }

    private void send(String text) {
        ((EditText) find("conversation_editText")).setText(text);
        find("conversation_send_button").performClick();
    }

    private int shownFolder() {
        // Reads the folder argument of the current fragment, defaulting to 1 when none was passed,
        // so the first folder counts as 1 even without arguments.
        return TestSupport.screen(app.get()).getArguments().getInt("folder", 1);
    }

    private String folders() throws Exception {
        // The result is positional, not by id: "<contacts of entry 0> <contacts of entry 3>
        // <unread messages of entry 3>" from GET_FOLDERS, compared with "0 1 1" after the move and
        // "0 0 0" after the trash is cleared.
        JSONArray folders = as(ANNA, "GET_FOLDERS").getJSONArray("object");
        return folders.getJSONObject(0).getInt("contacts_count") + " " + folders.getJSONObject(3).getInt("contacts_count")
                + " " + folders.getJSONObject(3).getInt("new_msgs_count");
    }

    /** The menu of the action mode that a long press on a contact opens. */
    private Menu moveMenu() {
        // The action mode bar is searched for its ActionMenuView child, whose menu holds the
        // folder targets; null is returned while the bar does not yet exist, which the callers'
        // wait conditions allow for.
        View bar = app.get().findViewById(R.id.action_mode_bar);
        for (int i = 0; bar != null && i < ((ViewGroup) bar).getChildCount(); i++) {
            if (((ViewGroup) bar).getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) ((ViewGroup) bar).getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    /** A call to the site's API as the given user, as that user's app makes it. */
    private JSONObject as(String email, String action, String... params) throws Exception {
        // Every user here has the password "pw", so only the email picks whose API session the
        // call runs in.
        return TestSupport.post(server, email, "pw", action, params);
    }

    private static String read(InputStream in) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; closing the Scanner also closes the stream.
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void folderShowsItsContactsPageByPageAndFromTheCacheOffline() throws Exception {
        // Thirty senders give thirty contacts in folder 1, five more than the 25 the first page
        // holds.
        for (int i = 0; i < 30; i++) {
            server.addUser("u" + i + "@example.org", "pw", "Гость " + i);
            say("u" + i + "@example.org", "Привет");
        }
        MainActivity activity = signIn();
        waitFor("the first page", () -> contacts().getCount() == 25);
        ((ListView) find("lister")).setSelection(24);
        waitFor("the next page", () -> contacts().getCount() == 30);

        // The network goes off but the server address is kept, so whatever the folder shows now
        // comes from the cache rather than from a failing request.
        setNetwork(false, true);
        openFolder(activity, 1);
        // Only 25 rows are expected offline, with the no-internet footer visible at the same time.
        waitFor("the cached page", () -> find("lister") != null && contacts().getCount() == 25
                && activity.findViewById(R.id.no_internet_footer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void contactsMoveToAnotherFolderAndTheTrashEmpties() throws Exception {
        say(BORIS, "Привет");
        MainActivity activity = signIn();
        // Checking a row starts the action mode; item -4 is the folder the later steps open and
        // empty with action_clear.
        waitFor("the contact", () -> contacts().getCount() == 1);
        ((ListView) find("lister")).setItemChecked(0, true);
        waitFor("the move menu", () -> moveMenu() != null && moveMenu().findItem(-4) != null);
        moveMenu().performIdentifierAction(-4, 0);
        // The row has to leave the list at once, before the server has confirmed the move, which
        // the next wait checks.
        assertEquals(0, contacts().getCount());
        // Folder 1: 0 contacts; folder -4: 1 contact, 1 unread message.
        waitFor("the move on the server", () -> folders().equals("0 1 1"));

        openFolder(activity, -4);
        // shownFolder() == -4 keeps the count check from passing on the old folder's fragment
        // before the new one replaces it.
        waitFor("the contact in the deleted folder", () -> shownFolder() == -4 && contacts().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        waitFor("the trash emptied", () -> contacts().getCount() == 0);
        assertEquals("0 0 0", folders());
    }

    @Test
    public void theEmptyFolderNoteGoesWhenSomeoneWritesAgain() throws Exception {
        say(BORIS, "Привет");
        signIn();
        waitFor("the contact", () -> contacts().getCount() == 1);
        ((ListView) find("lister")).setItemChecked(0, true);
        waitFor("the move menu", () -> moveMenu() != null && moveMenu().findItem(2) != null);
        // Moving the only contact to folder 2 empties the shown list, so the empty view must be
        // present straight away.
        moveMenu().performIdentifierAction(2, 0);
        assertNotNull(find("emptyView"));
        server.addUser("gleb@example.org", "pw", "Глеб");
        say("gleb@example.org", "Здравствуй");
        // The local broadcast update_contacts is how the test asks the list to reload and pick up
        // the new sender.
        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent("update_contacts"));
        waitFor("the new contact", () -> find("Глеб") != null);
        // With a row present, find must no longer reach the empty-folder note.
        assertNull(find("emptyView"));
    }

    @Test
    public void theMoveMenuFillsInWhenTheFoldersComeAfterItOpens() throws Exception {
        say(BORIS, "Привет");
        signIn();
        waitFor("the contact", () -> contacts().getCount() == 1);
        // The rows come back from the saved state at once; the folders wait for the server.
        synchronized (server) {
            app.recreate();
            ((ListView) find("lister")).setItemChecked(0, true);
            assertNull(moveMenu().findItem(-4));
        }
        waitFor("the move menu", () -> moveMenu().findItem(-4) != null);
    }

    @Test
    public void conversationReadsOlderAndNewerMessagesAndSends() throws Exception {
        // Twenty-nine plain messages plus one with :smile: make 30, so the conversation opens with
        // the newest 25 and has 5 older ones left to load.
        for (int i = 1; i <= 29; i++) {
            say(BORIS, "Сообщение " + i);
        }
        say(BORIS, "Привет :smile:");
        signIn();
        openConversation(25);
        ListView list = (ListView) find("conversation");
        // Scrolling to row 0 is what asks for the older messages.
        list.setSelection(0);
        waitFor("the older messages", () -> messages().getMessagesCount() == 30);
        // Row 0 holds a date header, so row 1 is the oldest message; getListViewRow maps the list
        // row to the message index that getConversationMessage takes.
        assertEquals("Сообщение 1", messages().getConversationMessage(messages().getListViewRow(1).getIndex()).getBody());
        list.setSelection(list.getCount() - 1);
        waitFor("the last message shown", () -> find("Привет :smile:") != null);
        TextView smile = (TextView) find("Привет :smile:");
        // The :smile: code must be drawn as exactly one ImageSpan across the whole shown text.
        assertEquals(1, ((Spanned) smile.getText()).getSpans(0, smile.length(), ImageSpan.class).length);

        send("Ответ");
        waitFor("sent", () -> message("Ответ") != null && message("Ответ").getSend() == 1);
        // The new message arrives while the activity is stopped, so only a fetch on start and
        // resume can bring it onto the screen.
        app.pause().stop();
        say(BORIS, "Ты где?");
        app.start().resume();
        waitFor("the newer message", () -> message("Ты где?") != null);
    }

    /** Boris's message with the given id, sent at the given time. */
    private static ConversationMessage said(long id, long time) {
        // Only the id and the time vary between messages; the last argument is built from the id,
        // so each message gets its own value.
        return new ConversationMessage(id, "Привет", 0, time, 1, 1, "u" + id);
    }

    @Test
    public void anOlderMessageOfAnotherDayComesUnderItsOwnDate() {
        MessagesArrayAdapter adapter = new MessagesArrayAdapter(AppController.appContext, R.layout.list_item_messages);
        adapter.add(said(2, StandInServer.now()));
        // Inserted at position 0 with a time 86400 seconds, one day, before the first, so the two
        // fall on different dates.
        adapter.insert(said(1, StandInServer.now() - 86400), 0);
        // Yesterday's date, its message, today's date, its message.
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void aClearedConversationFillsInAfresh() {
        MessagesArrayAdapter adapter = new MessagesArrayAdapter(AppController.appContext, R.layout.list_item_messages);
        adapter.add(said(1, StandInServer.now()));
        // clearAll must reset everything the adapter tracks: afterwards message 2 gives two rows
        // (its date and itself) and a smallest id of 2, not 1.
        adapter.clearAll();
        adapter.add(said(2, StandInServer.now()));
        assertEquals(2, adapter.getCount());
        assertEquals(Long.valueOf(2), adapter.getSmallestMsgId());
    }

    @Test
    public void conversationOpensAtItsLastMessage() throws Exception {
        // Twenty messages fit within one page of 25, so nothing more is loaded and the test only
        // checks that the list opens at the last one.
        for (int i = 1; i <= 20; i++) {
            say(BORIS, "Сообщение " + i);
        }
        signIn();
        openConversation(20);
        waitFor("the last message shown", () -> find("Сообщение 20") != null);
    }

    @Test
    public void draftIsKeptForTheConversation() throws Exception {
        say(BORIS, "Привет");
        MainActivity activity = signIn();
        openConversation(1);
        ((EditText) find("conversation_editText")).setText("Не забыть");
        // Back leaves the conversation with unsent text in the input; reopening the same contact
        // must bring that text back.
        activity.onBackPressed();
        openConversation(1);
        assertEquals("Не забыть", ((EditText) find("conversation_editText")).getText().toString());
    }

    @Test
    public void blacklistingFromTheConversationStopsTheContactsMessages() throws Exception {
        say(BORIS, "Привет");
        MainActivity activity = signIn();
        openConversation(1);
        shadowOf(activity).clickMenuItem(R.id.action_blacklist);
        waitForScreen(activity, ContactsFragment.class);
        // A code of -2 for the same say command shows the server now refuses BORIS's messages to
        // ANNA.
        assertTrue(server.staff("say " + BORIS + " " + ANNA + " Ответь").contains("\"code\":-2"));
        // Folder -3 is where the blacklisted contact must now be listed.
        openFolder(activity, -3);
        waitFor("the contact in the blacklist", () -> find("Борис") != null);
    }

    @Test
    public void unsentMessagesGoOutWhenTheNetworkReturns() throws Exception {
        say(BORIS, "Привет");
        MainActivity activity = signIn();
        openConversation(1);
        // With neither network nor server the message cannot go out; after 1.5 s of pumping and a
        // reopen, the conversation must show it alongside the first message, 2 in all.
        setNetwork(false, false);
        send("Вы тут?");
        pump(1500);
        activity.onBackPressed();
        openConversation(2);
        assertNotNull(message("Вы тут?"));

        // The network returns with the server still out of reach: the attempt fails.
        setNetwork(true, false);
        // The same CONNECTIVITY_ACTION intent is sent twice, first while the server is out of
        // reach and then after it is back, so the app must retry on a later change rather than
        // give up after one failed attempt.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        pump(1500);
        setNetwork(true, true);
        activity.sendBroadcast(change);
        waitFor("resent", () -> message("Вы тут?").getSend() == 1);
        // Seen from BORIS, ANNA's contact has exactly one unread message, so the retries delivered
        // the message once and not once per attempt.
        JSONObject anna = as(BORIS, "GET_CONTACTS", "fid", "1", "offset", "0").getJSONArray("object").getJSONObject(0);
        assertEquals(1, anna.getInt("unread_messages"));
    }

    @Test
    public void openConversationShowsTheOtherSidesNewsLive() throws Exception {
        say(BORIS, "Привет");
        signIn();
        openConversation(1);
        // The typing notice and read marks below can only reach the screen once PollService is
        // running.
        waitFor("the poll", () -> TestSupport.runServices().contains(PollService.class.getName()));

        // Boris types, as his app tells every few seconds, until the poll is there to hear it.
        long[] next = {0};
        // next[0] holds the earliest time for the next typing command, so the condition sends at
        // most one per second however often it is checked.
        waitFor("typing", () -> {
            if (System.currentTimeMillis() > next[0]) {
                server.staff("typing " + BORIS + " " + ANNA);
                next[0] = System.currentTimeMillis() + 1000;
            }
            return find("печатает") != null;
        });
        // Typing again within the six seconds keeps the notice six seconds from then.
        pump(3000);
        server.staff("typing " + BORIS + " " + ANNA);
        pump(3500);
        assertNotNull(find("печатает"));
        say(BORIS, "Как дела?");
        waitFor("the new message", () -> message("Как дела?") != null);

        send("Хорошо");
        waitFor("sent", () -> message("Хорошо").getSend() == 1);
        // A read mark of another conversation leaves this one as it is.
        new CacheStorage(AppController.appContext).syncMessagesReadStatus(9999, Long.MAX_VALUE);
        pump(200);
        assertFalse(message("Хорошо").isSeen());
        // The staff read command marks the conversation read from BORIS's side, and the sent
        // message's seen mark must then reach the screen.
        server.staff("read " + BORIS + " " + ANNA);
        waitFor("read", () -> message("Хорошо").isSeen());

        // Anna's typing (when she wrote) reached Boris's side of the conversation.
        String channel = as(BORIS, "GET_CONTACT_INFO", "corr_oid", String.valueOf(server.findUser(ANNA).oid))
                .getJSONObject("object").getString("channel");
        // Starting from httpDate(1) and tag 0, each answer of /sub/<channel> supplies the time and
        // tag for the next request, so the loop walks the channel's messages in order until one
        // carries is_typing.
        JSONObject news = new JSONObject().put("time", StandInServer.httpDate(1)).put("tag", "0");
        do {
            news = new JSONObject(read(new URL(server.baseUrl() + "/sub/" + channel + "?time="
                    + URLEncoder.encode(news.getString("time"), "UTF-8") + "&tag=" + news.getString("tag")).openStream()));
        } while (!news.getJSONObject("text").getJSONObject("object").has("is_typing"));
    }

    @Test
    public void aSecondStartOfTheConversationsPollStartsNoSecondLoop() throws Exception {
        Intent start = new Intent().putExtra(PollService.KEY_CHANNEL, "talk").putExtra(PollService.KEY_TAG, "0")
                .putExtra(PollService.KEY_TIMESTAMP, StandInServer.httpDate(StandInServer.now()));
        // Starting the poll twice with the same channel, tag and timestamp must leave a list of
        // exactly one entry under the messages_poll key.
        assertEquals(1, TestSupport.pollStartedTwice(server, PollService.class, start, "messages_poll",
                new JSONObject()).size());
    }

    @Test
    public void aPageOfContactsIsAnsweredOnce() throws Exception {
        say(BORIS, "Привет");
        AppController.setEmail(ANNA);
        AppController.setPassword("pw");
        List<Integer> answers = new ArrayList<>();
        // The receiver records the size of every contacts list it is handed for folder 1 at offset
        // 0, where one contact exists.
        new CacheStorage(AppController.appContext).getContacts(1, 0, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(resultData.getParcelableArrayList("contacts").size());
            }
        });
        waitFor("the page", () -> answers.contains(1));
        // Exactly one answer must come, so a page handed over twice, for example once from the
        // cache and once from the network, fails here.
        assertEquals(Collections.singletonList(1), answers);
    }

    @Test
    public void resendingGoesOnAfterAnAnswerItDoesNotExpect() throws Exception {
        AppController.setEmail(ANNA);
        AppController.setPassword("pw");
        CacheStorage cache = new CacheStorage(AppController.appContext);
        // An own message without a server id is saved for BORIS's oid so that
        // sendFailedMessagesWrapper has something to resend.
        cache.saveOwnMessage(new ConversationMessage(ConversationMessage.MSGID_IS_NOT_SET, "Ау", 1,
                StandInServer.now(), 0, -1, "unsent-1"), server.findUser(BORIS).oid);
        boolean[] stopped = {false};
        // The receiver only records that intent_global_stop was broadcast, which is how the test
        // sees the overloaded answer arrive.
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopped[0] = true;
            }
        }, new IntentFilter("intent_global_stop"));
        server.setOverloaded(true);
        cache.sendFailedMessagesWrapper();
        waitFor("the overloaded answer", () -> stopped[0]);
        server.setOverloaded(false);
        // A second attempt after the overloaded answer must still send the saved message; BORIS
        // then has exactly one contact in folder 1.
        cache.sendFailedMessagesWrapper();
        waitFor("resent", () -> as(BORIS, "GET_CONTACTS", "fid", "1", "offset", "0").getJSONArray("object").length() == 1);
    }
}
