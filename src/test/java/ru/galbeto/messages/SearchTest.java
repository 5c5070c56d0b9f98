/*
 * Robolectric tests of the search screen, its settings and the list of profile views, run against
 * a StandInServer. Each test creates users through person with a gender, an age and a place, and
 * setUp always adds "me", a 36-year-old man at place 11. signIn logs "me" in through the login
 * form. The other helpers move between screens through the drawer and the options menu, pick rows
 * in the dialogs, or save settings straight through HTTP. Results are read as ordered lists of
 * names once the adapter holds the expected count, so the tests check both which users are found
 * and in what order.
 */
package ru.galbeto.messages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.galbeto.messages.adapter.SearchResultsAdapter;
import ru.galbeto.messages.adapter.UserViewsAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import standin.TestData;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.pump;
import static ru.galbeto.messages.TestSupport.screen;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StandInServer server;
    /**
     * Kept so that rotate can destroy the activity and build it again from the same intent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        server = TestSupport.startServer();
        // Every test signs in as this user, and the default search depends on him; oleg, a man, is
        // not found in the first test.
        person("me", "M", 36, 11);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void searchFindsWhomTheSettingsAllowAndOpensAProfile() throws Exception {
        // Vera and oleg differ only in gender, so finding vera alone shows the search looks for
        // women.
        StandInServer.User vera = person("vera", "F", 30, 11);
        person("oleg", "M", 30, 11);
        MainActivity activity = signIn();

        openSearch(activity);
        assertEquals(Arrays.asList("vera"), waitForResults(activity, 1));

        // Dina is seen now and vera never, so dina comes first after the reload.
        person("dina", "F", 25, 14).lastSeen = StandInServer.now();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reload));
        assertEquals(Arrays.asList("dina", "vera"), waitForResults(activity, 2));

        AbsListView grid = (AbsListView) find("search_results");
        // Position 1 is vera, the second name in the list above.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AnketaFragment anketa = waitForScreen(activity, AnketaFragment.class);
        assertEquals(vera.oid, anketa.getArguments().getInt("contactOid"));
    }

    @Test
    public void settingsAreChosenSavedAndSurviveARotation() throws Exception {
        MainActivity activity = openSettings(signIn());

        find("line_i_am").performClick();
        pick("Пара М+Ж");
        find("line_look_for").performClick();
        pick("Парня");
        find("line_age").performClick();
        // The range bar is set directly and then confirmed with OK; it shows as "25 - 35".
        @SuppressWarnings("unchecked") RangeSeekBar<Integer> ages = (RangeSeekBar<Integer>) find("age_range_seek_bar");
        ages.setSelectedMinValue(25);
        ages.setSelectedMaxValue(35);
        find("OK").performClick();
        // A non-VIP picks a country, whichever row it is in.
        find("line_row_city").performClick();
        pick("Украина");
        ((Switch) find("photo_switch")).setChecked(true);
        ((Switch) find("hide_hidden_only_photos_switch")).setChecked(true);
        ((Switch) find("online_switch")).setChecked(true);

        // rotate sends the saved state through a parcel, so the chosen values must survive
        // parcelling as well as the new configuration.
        activity = rotate();
        waitForScreen(activity, SearchSettingsFragment.class);
        // Lets the restored fragment fill in its views before they are read.
        pump(300);
        assertShown("Пара М+Ж", "Парня", "25 - 35", "Украина", true, true, true);

        // The saved values must come back when the settings are opened again from search.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("saved", () -> find("Настройки сохранены") != null);
        activity.onBackPressed();
        openSettings(activity);
        assertShown("Пара М+Ж", "Парня", "25 - 35", "Украина", true, true, true);
    }

    @Test
    public void theCityDrillDownGoesBelowACountryForAVipOnly() throws Exception {
        person("moscow", "F", 30, 11);
        person("zelenograd", "F", 30, 12);
        person("kiev", "F", 30, 14);
        // The VIP mark has to be loaded into AppController.user before settings open, hence the
        // wait below.
        TestData.vip(server, server.findUser("me@example.org"), "31.12.2099");
        MainActivity activity = signIn();
        waitFor("user info", () -> AppController.user != null);
        openSettings(activity);

        // A VIP goes down from country to region to city, three picks in a row.
        find("line_row_city").performClick();
        pick("Украина");
        pick("Киевская обл.");
        pick("Киев");
        assertEquals("Киев", ((TextView) find("city_text")).getText().toString());
        // A second choice starts again from the countries and goes down to a city.
        find("line_row_city").performClick();
        pick("Россия");
        pick("Москва и Московская обл.");
        pick("Москва");
        assertEquals("Москва", ((TextView) find("city_text")).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("saved", () -> find("Настройки сохранены") != null);
        activity.onBackPressed();
        openSearch(activity);
        // Only the user in the saved city is found; zelenograd and kiev are left out.
        assertEquals(Arrays.asList("moscow"), waitForResults(activity, 1));
    }

    @Test
    public void searchKeepsToEachSavedSetting() throws Exception {
        List<StandInServer.User> users = Arrays.asList(person("zelenograd", "F", 30, 12),
                person("moscow", "F", 26, 11), person("hidden", "F", 30, 11), person("nophoto", "F", 30, 11),
                person("man", "M", 30, 11), person("old", "F", 36, 11), person("young", "F", 24, 11),
                person("kiev", "F", 30, 14), person("offline", "F", 30, 11));
        for (StandInServer.User user : users) {
            // lastSeen falls by one second per place in the list, so the list order is also the
            // order of results, most recent first.
            user.lastSeen = StandInServer.now() - users.indexOf(user);
            if (!user.name.equals("nophoto")) {
                // Everyone but nophoto gets a photo, and hidden's photo is the hidden kind.
                TestData.photo(server, user, user.name.equals("hidden"));
            }
        }
        // Offline, the last one, is pushed 1000 seconds further back so the online filter drops
        // it.
        users.get(8).lastSeen -= 1000;
        MainActivity activity = signIn();

        // With a photo and no hidden-only photos: man, old (36), young (24), kiev, offline,
        // nophoto and hidden are all dropped.
        save(true, true);
        openSearch(activity);
        assertEquals(Arrays.asList("zelenograd", "moscow"), waitForResults(activity, 2));

        // Allowing hidden-only photos adds hidden.
        save(true, false);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reload));
        assertEquals(Arrays.asList("zelenograd", "moscow", "hidden"), waitForResults(activity, 3));

        // Without "with photo" the switch below it, greyed out, counts for nothing.
        save(false, true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reload));
        assertEquals(Arrays.asList("zelenograd", "moscow", "hidden", "nophoto"), waitForResults(activity, 4));
    }

    @Test
    public void searchPagesOnScrollAndOffersAReloadOnceExpired() throws Exception {
        // The one made top first, then the latest seen first.
        List<String> expected = new ArrayList<>(Arrays.asList("girl3"));
        for (int i = 0; i < 25; i++) {
            // Girl i is seen 100 - i seconds ago, so girl24 is the most recent.
            person("girl" + i, "F", 30, 11).lastSeen = StandInServer.now() - 100 + i;
            if (i != 3) {
                // Inserting at index 1 puts each newer girl just after girl3, giving girl3,
                // girl24, girl23, down to girl0, without girl3 a second time.
                expected.add(1, "girl" + i);
            }
        }
        TestData.top(server, server.findUser("girl3@example.org"));
        MainActivity activity = signIn();

        openSearch(activity);
        // The first page holds 20; scrolling to the last row loads the remaining 5.
        waitForResults(activity, 20);
        ((GridView) find("search_results")).setSelection(19);
        assertEquals(expected, waitForResults(activity, 25));

        // This staff command gives the results a life of 0, so the next page is refused as
        // expired.
        server.staff("searchlife 0");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reload));
        waitForResults(activity, 20);
        // Remembered so the wait below can tell when a new fragment has replaced it.
        SearchFragment expired = (SearchFragment) screen(activity);
        ((GridView) find("search_results")).setSelection(19);
        waitFor("expired", () -> find("Результаты поиска устарели") != null);
        find("Перегрузить").performClick();
        waitFor("a new search", () -> screen(activity) != expired);
        // The new search starts again from the first page, in the same order.
        assertEquals(expected.subList(0, 20), waitForResults(activity, 20));
    }

    @Test
    public void searchOpenedAgainGoesOnPagingTheSameSearch() throws Exception {
        for (int i = 0; i < 25; i++) {
            person("girl" + i, "F", 30, 11);
        }
        MainActivity activity = signIn();
        openSearch(activity);
        waitForResults(activity, 20);
        // Opening search again must carry on with the same search, so scrolling still loads the
        // second page.
        openSearch(activity);
        ((GridView) find("search_results")).setSelection(19);
        waitForResults(activity, 25);
    }

    @Test
    public void viewsListWhoOpenedMyProfileInThePeriodAndOpenTheirProfiles() throws Exception {
        String[] viewers = {"vera", "olga", "dina", "anna"};
        // Each viewer opened "me" the given number of days ago; anna's 40 days is outside every
        // period offered.
        String[] daysAgo = {"0", "3", "10", "40"};
        for (int i = 0; i < viewers.length; i++) {
            person(viewers[i], "F", 30, 11);
            server.staff("view " + viewers[i] + "@example.org me@example.org " + daysAgo[i]);
        }
        // A view by "me" of vera goes the other way and must not add a row.
        server.staff("view me@example.org vera@example.org");
        MainActivity activity = signIn();

        drawer(activity, R.id.nav_views);
        waitForScreen(activity, UserViewsFragment.class);
        // The default period shows only today's view.
        assertEquals(Arrays.asList("vera"), waitForViews(1));
        assertNotNull("the gallery bar", find("gallery"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_7days));
        assertEquals(Arrays.asList("vera", "olga"), waitForViews(2));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_30days));
        assertEquals(Arrays.asList("vera", "olga", "dina"), waitForViews(3));

        AbsListView list = (AbsListView) find("user_views");
        // Row 1 in the 7- and 30-day lists is olga.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AnketaFragment anketa = waitForScreen(activity, AnketaFragment.class);
        assertEquals(server.findUser("olga@example.org").oid, anketa.getArguments().getInt("contactOid"));
    }

    // ---- helpers ----

    /** A confirmed user named after the e-mail's name, of the given gender, age and place. */
    private StandInServer.User person(String name, String gender, int age, int place) {
        StandInServer.User user = server.addUser(name + "@example.org", "pw", name);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -age);
        // The extra 30 days keep the birthday a month behind, so the age is exactly the one given,
        // e.g. 30 for born 30 years and 30 days ago.
        born.add(Calendar.DAY_OF_YEAR, -30);
        user.gender = gender;
        // Locale.US keeps the digits ASCII in the dd.MM.yyyy text.
        user.birth = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(born.getTime());
        user.place = place;
        return user;
    }

    /**
     * Signs in through the login form with a launcher intent, and keeps the controller for rotate.
     */
    private MainActivity signIn() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        waitForScreen(activity, LoginScreenFragment.class);
        ((EditText) find("email")).setText("me@example.org");
        ((EditText) find("login_password")).setText("pw");
        find("login_button").performClick();
        waitForScreen(activity, ContactsFragment.class);
        return activity;
    }

    /**
     * Turns the screen: the activity is made again from its saved state, which is parcelled as it
     * is whenever the state passes through the system.
     */
    private MainActivity rotate() {
        Bundle state = new Bundle();
        // The state is saved before the activity is destroyed, as it is on a real turn.
        controller.pause().saveInstanceState(state).stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before the Bundle is read back from it.
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Adds landscape to the configuration, so the new activity is built for the other
        // orientation.
        RuntimeEnvironment.setQualifiers("+land");
        controller = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state);
        return controller.get();
    }

    /**
     * Selects the item by id by calling onNavigationItemSelected directly, as a tap on the drawer
     * would.
     */
    private static void drawer(MainActivity activity, int item) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(item));
    }

    private static void openSearch(MainActivity activity) throws Exception {
        drawer(activity, R.id.nav_search);
        waitForScreen(activity, SearchFragment.class);
    }

    private MainActivity openSettings(MainActivity activity) throws Exception {
        // Settings are reached from the search screen's menu, so search is opened first unless it
        // is already shown.
        if (!(screen(activity) instanceof SearchFragment)) {
            openSearch(activity);
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        waitForScreen(activity, SearchSettingsFragment.class);
        // "wrapper" shows the settings content is there, not only the fragment.
        waitFor("settings", () -> find("wrapper") != null);
        return activity;
    }

    /** Picks the row with the text in the dialog shown, once it has come. */
    private static void pick(String text) throws Exception {
        // The text must sit in a row of a list, so the same text already shown on the settings
        // screen does not count as the dialog.
        waitFor(text, () -> find(text) != null && find(text).getParent() instanceof AbsListView);
        View row = find(text);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Gives the dialog time to close, or to open the next level, before the next pick.
        pump(100);
    }

    /** Saves settings as the settings screen does: girls of 25 to 35 in Russia, online. */
    private static void save(boolean photos, boolean hideHiddenOnly) throws Exception {
        // A one-element array, so the callback can set the flag that waitFor reads; errors are
        // ignored and only show as a wait that runs out.
        final boolean[] saved = {false};
        new HTTP().saveSearchSettings("M", "F", 25, 35, "101_0_0", photos, hideHiddenOnly, true, new LoadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                saved[0] = true;
            }

            @Override
            public void onError(String descr) {
            }

            @Override
            public void onConnectionError(String title) {
            }
        });
        waitFor("settings saved", () -> saved[0]);
    }

    /** The names in the search grid, once it holds the given number of them. */
    private static List<String> waitForResults(MainActivity activity, int count) throws Exception {
        // Checking the screen first keeps a grid from a search that is being replaced from being
        // counted.
        waitFor(count + " results", () -> screen(activity) instanceof SearchFragment
                && find("search_results") != null
                && ((AbsListView) find("search_results")).getAdapter().getCount() == count);
        // Lets the grid settle before the names are read.
        pump(300);
        SearchResultsAdapter adapter = (SearchResultsAdapter) ((AbsListView) find("search_results")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getUser(i).getName());
        }
        return names;
    }

    /** The names in the views list, once it holds the given number of them. */
    private static List<String> waitForViews(int count) throws Exception {
        // Unlike waitForResults, this neither checks the screen nor pumps afterwards.
        waitFor(count + " views", () -> find("user_views") != null
                && ((AbsListView) find("user_views")).getAdapter().getCount() == count);
        UserViewsAdapter adapter = (UserViewsAdapter) ((AbsListView) find("user_views")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getUserView(i).getName());
        }
        return names;
    }

    private static void assertShown(String iAm, String lookFor, String ages, String city,
                                    boolean photos, boolean hideHiddenOnly, boolean online) {
        // Compared as one list, so a failure shows all seven values at once.
        assertEquals(Arrays.asList(iAm, lookFor, ages, city, photos, hideHiddenOnly, online), Arrays.asList(
                ((TextView) find("i_am_text")).getText().toString(),
                ((TextView) find("lookForText")).getText().toString(),
                ((TextView) find("lookForAgeText")).getText().toString(),
                ((TextView) find("city_text")).getText().toString(),
                ((Switch) find("photo_switch")).isChecked(),
                ((Switch) find("hide_hidden_only_photos_switch")).isChecked(),
                ((Switch) find("online_switch")).isChecked()));
    }
}
