/*
 * Robolectric tests that drive MainActivity against a StandInServer and check what incoming pushes
 * do: which notifications appear and on which channel, what tapping them opens, how the settings
 * switches change them, the update offer, clearing accounts, and the data-sync pushes. Anna is
 * signed in on the device, and Boris acts from the server side through TestSupport.post or
 * server.staff. deliverPushes then hands the queued pushes to the app, and each test waits on the
 * notification manager or on the screen shown. Every test starts from freshProcess with
 * hostServices on, and tearDown stops the services before the server.
 */
package ru.galbeto.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.util.CacheStorage;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.deliverPushes;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.pump;
import static ru.galbeto.messages.TestSupport.tap;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ANNA = "anna@example.org";
    private static final String BORIS = "boris@example.org";

    private StandInServer server;
    private StandInServer.User anna;
    private StandInServer.User boris;
    /**
     * Set only by signIn, so openDrawerItem and the notification taps need signIn to have run
     * first; the lifecycle test keeps its own controller instead.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts and before anything launches, so each test begins without
        // the state of the one before.
        TestSupport.freshProcess();
        TestSupport.hostServices = true;
        server = TestSupport.startServer();
        anna = server.addUser(ANNA, "pw", "Анна");
        boris = server.addUser(BORIS, "pw", "Борис");
    }

    @After
    public void tearDown() {
        // Services go down first, then the server they talk to.
        TestSupport.stopServices();
        server.stop();
    }

    private void signIn() throws Exception {
        // Cached credentials let the launch skip the login screen and go straight to
        // ContactsFragment.
        new CacheStorage(AppController.appContext).saveEmailPassword("Анна", "", ANNA, "pw");
        activity = TestSupport.launch();
        waitForScreen(activity, ContactsFragment.class);
        // Pushes are only tested once the app has put its token on anna's server record.
        waitFor("the phone's push token", () -> !anna.token.isEmpty());
    }

    private void borisWrites(String text) throws Exception {
        // The text doubles as unique_id, so each call in a test uses a different text.
        TestSupport.post(server, BORIS, "pw", "SEND_MESSAGE_WITH_RETRY",
                "corr_oid", String.valueOf(anna.oid), "message", text, "unique_id", text);
    }

    private void borisViewsAnna() throws Exception {
        // Boris opening anna's full profile is the event that brings her a view push; in the
        // settings test it is the second of the two pushes.
        TestSupport.post(server, BORIS, "pw", "GET_ANKETA_FULL", "corr_oid", String.valueOf(anna.oid));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppController.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Notifications are keyed by tag and by the sender's oid as id, so boris has at most one per
     * tag; the lookup is repeated because the wait condition cannot return it.
     */
    private Notification waitForNotification(final String tag) throws Exception {
        waitFor(tag, () -> shadowOf(notifications()).getNotification(tag, boris.oid) != null);
        return shadowOf(notifications()).getNotification(tag, boris.oid);
    }

    /**
     * Items are matched by their visible title and selected by calling onNavigationItemSelected
     * directly. An unknown title does nothing, and every item with that title is selected.
     */
    private void openDrawerItem(String title) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                activity.onNavigationItemSelected(item);
            }
        }
    }

    @Test
    public void aMessageNotifiesAndItsTapOpensTheConversationOnce() throws Exception {
        signIn();
        borisWrites("Привет");
        assertEquals(1, deliverPushes());

        Notification notification = waitForNotification("NOTIFICATION");
        assertEquals("Борис", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the default settings a message goes to the sound channel; the settings test expects
        // "messages_nosound" once sound and vibration are off.
        assertEquals("messages_sound", notification.getChannelId());

        TestSupport.send(notification.contentIntent);
        MessagesFragment conversation = waitForScreen(activity, MessagesFragment.class);
        assertEquals(Integer.valueOf(boris.oid), conversation.getContactOid());
        // Sending the same content intent again must not add a second conversation to the back
        // stack, so the count is kept and compared.
        int screens = activity.getSupportFragmentManager().getBackStackEntryCount();
        TestSupport.send(notification.contentIntent);
        assertEquals(screens, activity.getSupportFragmentManager().getBackStackEntryCount());

        // None while that conversation is open.
        notifications().cancelAll();
        borisWrites("Ты здесь?");
        assertEquals(1, deliverPushes());
        // Gives the push handler time to act before the absence is asserted.
        pump(1500);
        assertNull(shadowOf(notifications()).getNotification("NOTIFICATION", boris.oid));
    }

    @Test
    public void aMessageRefreshesTheContactsAfterTheAppComesBack() throws Exception {
        new CacheStorage(AppController.appContext).saveEmailPassword("Анна", "", ANNA, "pw");
        // Uses its own ActivityController instead of signIn so the activity can be sent through
        // pause and stop.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(app.get(), ContactsFragment.class);
        waitFor("the phone's push token", () -> !anna.token.isEmpty());
        // The app goes to the background and comes back before the message arrives; the push must
        // still refresh the contacts so boris is listed.
        app.pause().stop().start().resume();
        borisWrites("Привет");
        assertEquals(1, deliverPushes());
        waitFor("Борис listed", () -> find("Борис") != null);
    }

    @Test
    public void theSettingsSwitchesChangeWhatNotificationsDo() throws Exception {
        signIn();
        // The settings screen is DebugFragment; the switches are found by their id names.
        openDrawerItem("Настройки");
        waitForScreen(activity, DebugFragment.class);
        ((Switch) find("sound")).setChecked(false);
        ((Switch) find("vibrate")).setChecked(false);
        ((Switch) find("user_view_notify")).setChecked(false);

        borisWrites("Привет");
        borisViewsAnna();
        // One push for the message and one for the profile view.
        assertEquals(2, deliverPushes());
        Notification message = waitForNotification("NOTIFICATION");
        // With sound and vibration off, the message goes to the no-sound channel.
        assertEquals("messages_nosound", message.getChannelId());
        pump(500);
        // user_view_notify off means the view push shows nothing; the pump gives it time to appear
        // if it were going to.
        assertNull(shadowOf(notifications()).getNotification("NOTIFICATION_USER_VIEW", boris.oid));

        ((Switch) find("user_view_notify")).setChecked(true);
        borisViewsAnna();
        assertEquals(1, deliverPushes());
        Notification view = waitForNotification("NOTIFICATION_USER_VIEW");
        assertEquals("views_nosound", view.getChannelId());
        // The first action on the view notification closes it.
        TestSupport.send(view.actions[0].actionIntent);
        waitFor("the view notification closed",
                () -> shadowOf(notifications()).getNotification("NOTIFICATION_USER_VIEW", boris.oid) == null);

        borisViewsAnna();
        deliverPushes();
        // Here the view notification's body is tapped instead, and it opens boris's profile.
        TestSupport.send(waitForNotification("NOTIFICATION_USER_VIEW").contentIntent);
        AnketaFragment profile = waitForScreen(activity, AnketaFragment.class);
        assertEquals(Integer.valueOf(boris.oid), profile.getContactOid());
    }

    @Test
    public void aNewerVersionIsOfferedOnceWhileTheCheckIsOn() throws Exception {
        // One above the build's version code, so the check finds a newer version.
        server.setLatestVersion(BuildConfig.VERSION_CODE + 1);
        signIn();
        waitFor("the update check", () -> AppController.showDialogUpdateAvailable);

        // The offer is shown on the search screen once the check has set
        // showDialogUpdateAvailable.
        openDrawerItem("Поиск");
        waitFor("the offer", () -> find("Доступно обновление") != null);
        // "Не напоминать" both hides the offer and turns the version check off.
        tap("Не напоминать");
        assertFalse(AppController.showDialogUpdateAvailable);
        assertFalse(AppController.needToCheckVersion());

        openDrawerItem("Настройки");
        waitForScreen(activity, DebugFragment.class);
        // Settings still show the update button but not the offer.
        waitFor("the update button", () -> find("update") != null);
        assertNull(find("Доступно обновление"));

        // A fresh launch with the check off must not raise the offer again.
        activity = TestSupport.launch();
        pump(1500);
        assertFalse(AppController.showDialogUpdateAvailable);
    }

    @Test
    public void clearAllForgetsTheAccountsAndShowsTheLoginScreen() throws Exception {
        signIn();
        openDrawerItem("Настройки");
        waitForScreen(activity, DebugFragment.class);
        // Clearing forgets every saved account, so the login screen comes back and switching
        // between several logins is no longer offered.
        tap("btn_clearAll");
        waitForScreen(activity, LoginScreenFragment.class);
        assertFalse(AppController.isLoginMultiAvailable());
    }

    @Test
    public void pushesKeepTheReadMarksTheUserRowAndTheServerInStep() throws Exception {
        signIn();
        final List<String> readMarks = new ArrayList<>();
        // Records each read-status broadcast as "id:msgId"; a missing extra shows as 0.
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readMarks.add(intent.getIntExtra("id", 0) + ":" + intent.getLongExtra("msgId", 0));
            }
        }, new IntentFilter("sync_messages_read_status"));
        // The msgid comes back under object.msgid; the read mark must carry it with boris's oid,
        // e.g. "7:123" for oid 7 and msgid 123.
        String sent = TestSupport.post(server, ANNA, "pw", "SEND_MESSAGE_WITH_RETRY", "corr_oid",
                String.valueOf(boris.oid), "message", "Привет", "unique_id", "u1").getJSONObject("object").getString("msgid");
        // Boris reads anna's messages on the server, which brings one push to anna.
        server.staff("read " + BORIS + " " + ANNA);
        assertEquals(1, deliverPushes());
        waitFor("the read mark", () -> readMarks.equals(Arrays.asList(boris.oid + ":" + sent)));

        server.setBalance(ANNA, 12);
        // handPush gives the push straight to the app, without going through the server queue;
        // sync_user_row makes the app reload the user row and its balance.
        TestSupport.handPush(new JSONObject().put("type", "sync_user_row"));
        TextView balance = (TextView) ((NavigationView) activity.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.user_balance);
        waitFor("the user row", () -> balance.getText().toString().equals("на счету 12 монет"));

        // Setting lastSeen to 0 makes anna offline, so only the ping push can bring her back
        // online by reaching the server.
        anna.lastSeen = 0;
        TestSupport.handPush(new JSONObject().put("type", "ping"));
        waitFor("the ping", () -> anna.isOnline());

        // A push of an unknown type, and one without a type, must show nothing and leave a screen
        // in place.
        TestSupport.handPush(new JSONObject().put("type", "something else"));
        TestSupport.handPush(new JSONObject().put("msg", "no type"));
        pump(500);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNotNull(TestSupport.screen(activity));
    }
}
