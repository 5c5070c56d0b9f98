/*
 * Exercises MainActivity's sign-in, saved-account, logout, registration and server-state screens
 * under Robolectric, against a StandInServer started on a free port. setUp resets the app's static
 * state with TestSupport.freshProcess before anything else, then opens CacheStorage on the app
 * context and adds Anna's account to the server; tearDown stops whichever server the field holds
 * at the end. Each test seeds saved accounts through CacheStorage, launches the app and drives it
 * with TestSupport's find, tap and waitFor, which run the main looper in real time until a screen
 * fragment or view appears. savedAccounts reads the stored accounts back so a test can check which
 * names and passwords a flow kept or forgot.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URL;
import java.util.concurrent.Callable;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.util.CacheStorage;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.launch;
import static ru.galbeto.messages.TestSupport.tap;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Replaced during withTheServerDownAScreenSaysSoAndRetriesWhenItIsBack, so tearDown stops the
     * newest server.
     */
    private StandInServer server;
    private CacheStorage cache;

    @Before
    public void setUp() throws Exception {
        // Must come before CacheStorage is built: freshProcess closes and drops CacheStorage's
        // shared SQLite helper, and startServer then sets messages.server to this server's
        // address.
        TestSupport.freshProcess();
        cache = new CacheStorage(AppController.appContext);
        server = TestSupport.startServer();
        // Anna exists on the server in every test; the others add further users themselves.
        server.addUser("anna@example.org", "secret", "Анна");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the text straight on the EditText found by id name or shown text, with no key events;
     * if nothing is shown under that name the cast result is null and setText throws
     * NullPointerException.
     */
    private static void type(String id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /**
     * A waitFor condition that calls find again on every poll, so it holds once a view with that
     * id name or exact text is shown in any window.
     */
    private static Callable<Boolean> shown(final String idOrText) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(idOrText) != null;
            }
        };
    }

    /**
     * The parent of the view showing the name, which is the row that holds it, so a test can click
     * the row itself or the row's action button.
     */
    private static View row(String name) {
        return (View) find(name).getParent();
    }

    /**
     * Builds "name:password" pairs separated by spaces; an account without a password shows as
     * "Анна:", so Anna without hers and Boris with "two" read "Анна: Борис:two".
     */
    private String savedAccounts() {
        final StringBuilder text = new StringBuilder();
        // The text is read as soon as loadLoginMultiUsers returns, so only what the callback
        // appended by then is counted.
        cache.loadLoginMultiUsers(users -> {
            for (LoginMultiUser user : users) {
                text.append(user.getName()).append(':').append(user.getPassword()).append(' ');
            }
        });
        // trim drops the last separator; with no saved accounts the result is the empty string.
        return text.toString().trim();
    }

    /** Signed in as Анна, her general folder shown. */
    private MainActivity signedIn() throws Exception {
        // Anna's credentials are stored before the launch, so the start signs her in and the test
        // waits for ContactsFragment instead of a login screen.
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        MainActivity activity = launch();
        waitForScreen(activity, ContactsFragment.class);
        return activity;
    }

    @Test
    public void loginOpensTheGeneralFolderAndAWrongPasswordSaysSo() throws Exception {
        // Nothing is saved, so the launch is expected to stop on LoginScreenFragment.
        MainActivity activity = launch();
        waitForScreen(activity, LoginScreenFragment.class);

        type("email", "anna@example.org");
        type("login_password", "wrong");
        tap("login_button");
        // The error is found by its exact dialog text, not an id.
        waitFor("the error dialog", shown("Неправильный email/пароль"));
        // The dialog sits over the login screen; the frame container must still hold
        // LoginScreenFragment after the failed attempt.
        assertTrue(TestSupport.screen(activity) instanceof LoginScreenFragment);
        tap("OK");

        type("login_password", "secret");
        tap("login_button");
        waitForScreen(activity, ContactsFragment.class);
        // Exactly one account is stored after the successful login, and it keeps the password that
        // was typed.
        assertEquals("Анна:secret", savedAccounts());
    }

    @Test
    public void aSavedAccountWithoutItsPasswordAsksForIt() throws Exception {
        // Boris is added to the server so that the password typed for him later is accepted.
        server.addUser("boris@example.org", "two", "Борис");
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        cache.saveEmailPassword("Борис", "", "boris@example.org", "two");
        // Boris is logged out with the flag false and Anna with true; the test then expects
        // tapping Boris's row to ask for a password.
        cache.logoutUser(false, "boris@example.org", "two");
        cache.logoutUser(true, "anna@example.org", "secret");
        // Empties the current password, after which the launch is expected to show the list of
        // saved accounts, not a folder.
        AppController.setPassword("");
        MainActivity activity = launch();
        waitForScreen(activity, LoginMultiScreenFragment.class);

        row("Борис").performClick();
        // Matches a view whose id name or text is "password" in the dialog.
        waitFor("the password dialog", shown("password"));
        type("password", "two");
        tap("Продолжить");

        waitForScreen(activity, ContactsFragment.class);
        // The folder opened is Boris's: the app's current e-mail switched to his.
        assertEquals("boris@example.org", AppController.getEmail());
    }

    @Test
    public void manageDialogForgetsAPasswordOrAnAccount() throws Exception {
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        cache.saveEmailPassword("Борис", "", "boris@example.org", "two");
        // Only Boris is logged out here; Anna's entry is left as saved.
        cache.logoutUser(true, "boris@example.org", "two");
        AppController.setPassword("");
        MainActivity activity = launch();
        waitForScreen(activity, LoginMultiScreenFragment.class);

        // R.id.action inside a row opens the manage dialog for that account.
        row("Анна").findViewById(R.id.action).performClick();
        waitFor("the manage dialog", shown("delete_password"));
        tap("delete_password");
        // Polled because the change reaches storage only as the looper runs; Anna keeps her entry
        // with an empty password, Boris keeps both.
        waitFor("Анна's password forgotten", () -> savedAccounts().equals("Анна: Борис:two"));

        // Boris's account is removed first, Anna's row is still listed, so her action button can
        // be reached next.
        row("Борис").findViewById(R.id.action).performClick();
        waitFor("the manage dialog", shown("delete_credits"));
        tap("delete_credits");
        row("Анна").findViewById(R.id.action).performClick();
        waitFor("the manage dialog", shown("delete_credits"));
        tap("delete_credits");

        // With no saved accounts left, the app falls back to the plain login screen and reports
        // the account list as unavailable.
        waitForScreen(activity, LoginScreenFragment.class);
        assertFalse(AppController.isLoginMultiAvailable());
    }

    @Test
    public void aLoginAnsweredInTheBackgroundOpensTheFolderOnReturn() throws Exception {
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        cache.logoutUser(true, "anna@example.org", "secret");
        AppController.setPassword("");
        // The test holds its own ActivityController instead of TestSupport.launch, so it can pause
        // and stop the activity itself.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(app.get(), LoginMultiScreenFragment.class);
        row("Анна").performClick();
        // The activity is paused, its state saved and stopped right after the tap, so the server's
        // answer to the login arrives while it is in the background.
        app.pause().saveInstanceState(new Bundle()).stop();
        // Two seconds of real time give the login request time to be answered and handled while
        // stopped.
        TestSupport.pump(2000);
        // Only after start and resume is the folder expected to open.
        app.start().resume();
        waitForScreen(app.get(), ContactsFragment.class);
    }

    @Test
    public void registrationLeadsToTheConfirmScreenUntilTheEmailIsConfirmed() throws Exception {
        MainActivity activity = launch();
        waitForScreen(activity, LoginScreenFragment.class);
        tap("regLink");
        waitForScreen(activity, RegistrationFragment.class);

        type("name", "Ольга");
        // Mixed case on purpose: the user is looked up below by the lower-case address, so the
        // server must receive or store it in lower case.
        type("email", "Olga@Example.org");
        tap("gender_female");
        tap("date_of_birth");
        // The date picker is accepted with its preset date by tapping OK.
        waitFor("the date picker", shown("OK"));
        tap("OK");
        tap("city");
        waitFor("the places", shown("Россия"));
        tap("Ок");
        tap("register");

        waitForScreen(activity, RegistrationEmailConfirmFragment.class);
        assertTrue(find("hello").isShown());
        StandInServer.User olga = server.findUser("olga@example.org");
        // The password the server set for Olga is the one the app now holds.
        assertEquals(olga.password, AppController.getPassword());
        assertEquals(101, olga.place);

        tap("reload");
        // Reload before the address is confirmed keeps the confirm screen and shows this message.
        waitFor("not confirmed yet", shown("Email пока еще не подтвержден"));

        // Requests the server's confirm address with Olga's code, as following the e-mailed link
        // would; the body is ignored.
        new URL(server.baseUrl() + "/confirm?code=" + olga.confirmCode).openStream().close();
        tap("reload");
        // After confirmation the next reload leads to AccountFragment.
        waitForScreen(activity, AccountFragment.class);
    }

    @Test
    public void confirmingTheEmailEndsTheStop() throws Exception {
        MainActivity activity = unconfirmedOnTheConfirmScreen();
        // One second lets the confirm screen settle before the server's record is changed.
        TestSupport.pump(1000);

        // Confirms directly on the server's record instead of through the confirm address.
        server.findUser("anna@example.org").emailConfirmed = true;
        tap("reload");
        waitForScreen(activity, AccountFragment.class);
        // Leaving the confirm screen must clear AppController.stopLoading.
        assertFalse(AppController.stopLoading);
    }

    /** Anna, saved on the phone with her e-mail not yet confirmed, starts the app. */
    private MainActivity unconfirmedOnTheConfirmScreen() throws Exception {
        // Set before the credentials are saved and the app launched, so the start check sees an
        // unconfirmed address and stops on the confirm screen.
        server.findUser("anna@example.org").emailConfirmed = false;
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        MainActivity activity = launch();
        waitForScreen(activity, RegistrationEmailConfirmFragment.class);
        return activity;
    }

    @Test
    public void leavingTheConfirmScreenAsksAndLogsOut() throws Exception {
        MainActivity activity = unconfirmedOnTheConfirmScreen();

        tap("exit");
        waitFor("the question", shown("Вы действительно хотите выйти?"));
        // Cancel must keep the confirm screen; 300 ms of pumping gives any wrongly queued
        // navigation time to happen before the check.
        tap("Отмена");
        TestSupport.pump(300);
        assertTrue(TestSupport.screen(activity) instanceof RegistrationEmailConfirmFragment);

        tap("exit");
        waitFor("the question", shown("Вы действительно хотите выйти?"));
        tap("OK");
        waitForScreen(activity, LoginMultiScreenFragment.class);
        // Polled because the credentials are dropped after the account list is shown.
        waitFor("the credentials dropped", () -> AppController.getPassword().isEmpty());
    }

    @Test
    public void logoutFromTheDrawerKeepsThePasswordWhenAsked() throws Exception {
        MainActivity activity = signedIn();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The drawer item is selected by calling the activity's listener directly, without opening
        // the drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        waitFor("the exit dialog", shown("save_password"));
        ((CheckBox) find("save_password")).setChecked(true);
        tap("Выход");

        waitForScreen(activity, LoginMultiScreenFragment.class);
        waitFor("the credentials dropped", () -> AppController.getPassword().isEmpty());
        // The current password is emptied while the saved account still has "secret".
        assertEquals("Анна:secret", savedAccounts());
    }

    @Test
    public void theDrawerShowsTheAccountItsViewsAndUnreadMessagesWithTheBadge() throws Exception {
        // Anna's server record gives her oid, which Boris's requests address.
        StandInServer.User anna = server.findUser("anna@example.org");
        server.addUser("boris@example.org", "two", "Борис");
        server.setBalance("anna@example.org", 30);
        for (String text : new String[]{"Привет", "Как дела?"}) {
            // unique_id is set to the text, so the two sends count as two separate messages.
            TestSupport.post(server, "boris@example.org", "two", "SEND_MESSAGE_WITH_RETRY",
                    "corr_oid", String.valueOf(anna.oid), "message", text, "unique_id", text);
        }
        // Boris opens Anna's profile once, which the drawer's views counter is expected to show as
        // "1/1".
        TestSupport.post(server, "boris@example.org", "two", "GET_ANKETA_FULL", "corr_oid", String.valueOf(anna.oid));
        // A launcher that shows badges, as ShortcutBadger finds one.
        ShadowPackageManager packages = shadowOf(AppController.appContext.getPackageManager());
        // A home activity that also answers both badge-update actions, so the app's badge code
        // finds a launcher to broadcast the unread count to.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.quaap.launchtime";
        launcher.activityInfo.name = "com.quaap.launchtime.MainActivity";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        for (String badge : new String[]{"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            packages.addResolveInfoForIntent(new Intent(badge), launcher);
        }

        MainActivity activity = signedIn();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // Polled because the header is filled only after the server's answer arrives.
        waitFor("the header", () -> "на счету 30 монет".equals(
                ((TextView) header.findViewById(R.id.user_balance)).getText().toString()));
        assertEquals("Анна / 2", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        waitFor("the views", () -> "1/1".equals(counter(nav, R.id.nav_views)));
        // Menu item id 1 is expected to carry the count of Boris's two unread messages.
        waitFor("the folder's unread messages", () -> "2".equals(counter(nav, 1)));
        boolean badged = false;
        // Any broadcast intent carrying badge_count 2 counts; intents without the extra read as -1
        // and never match.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            badged |= sent.getIntExtra("badge_count", -1) == 2;
        }
        assertTrue(badged);
    }

    /**
     * Returns null while the item or its action view is missing, so waitFor keeps polling; "" when
     * the counter is hidden; otherwise the counter's text.
     */
    private static String counter(NavigationView nav, int item) {
        MenuItem found = nav.getMenu().findItem(item);
        if (found == null || found.getActionView() == null) {
            return null;
        }
        TextView counter = (TextView) found.getActionView().findViewById(R.id.unread_messages);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void aPasswordChangedOnTheSiteAsksToLogInAgain() throws Exception {
        // The server's password no longer matches the saved "secret", so the start is expected to
        // stop on SavedPasswordIsWrongFragment.
        server.setPassword("anna@example.org", "changed");
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        MainActivity activity = launch();
        waitForScreen(activity, SavedPasswordIsWrongFragment.class);
        TestSupport.pump(1000);

        tap("login");
        waitForScreen(activity, LoginMultiScreenFragment.class);
        // The account stays listed but its saved password is emptied.
        assertEquals("Анна:", savedAccounts());
    }

    @Test
    public void anOverloadedServerCountsDownThenLetsTheUserRetry() throws Exception {
        MainActivity activity = signedIn();
        server.setOverloaded(true);
        // Triggers a folder update, which the overloaded server answers and which brings up
        // ServerOverloadedFragment.
        Broadcast.updateFolders();
        waitForScreen(activity, ServerOverloadedFragment.class);
        // The retry button starts disabled while the countdown runs.
        assertFalse(find("button").isEnabled());

        // The countdown runs on the clock on the wall.
        waitFor("the countdown", () -> find("button").isEnabled(), 35);
        assertEquals("Сейчас", ((TextView) find("timerTextView")).getText().toString());
        // The server is made available again only after the countdown, so the retry tap is what
        // succeeds.
        server.setOverloaded(false);
        tap("button");
        waitForScreen(activity, ContactsFragment.class);
        assertFalse(AppController.stopLoading);
    }

    @Test
    public void anOldVersionIsSentToTheStore() throws Exception {
        // Requires one version above this build, so the start is expected to stop on
        // UnsupportedVersionFragment.
        server.setMinVersion(BuildConfig.VERSION_CODE + 1);
        cache.saveEmailPassword("Анна", "", "anna@example.org", "secret");
        MainActivity activity = launch();
        waitForScreen(activity, UnsupportedVersionFragment.class);

        tap("update");
        // The update tap only records an activity start under Robolectric; the recorded intent is
        // taken and checked.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void withTheServerDownAScreenSaysSoAndRetriesWhenItIsBack() throws Exception {
        MainActivity activity = signedIn();
        // Kept so the new server can listen where the app's messages.server property already
        // points.
        int port = server.getPort();
        server.stop();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Opening search needs the server, which is stopped, so NoInternetFragment is expected.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_search));
        waitForScreen(activity, NoInternetFragment.class);

        server = new StandInServer(port).start();
        // Anna is added again on the new server so the retried request is answered for her.
        server.addUser("anna@example.org", "secret", "Анна");
        tap("reload");
        waitForScreen(activity, SearchFragment.class);
    }
}
