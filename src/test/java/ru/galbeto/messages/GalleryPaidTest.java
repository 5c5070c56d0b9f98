/*
 * Robolectric tests that drive MainActivity through its screens against a StandInServer. Each test
 * starts from a fresh process with one registered user, Anna, who has no coins. Screens are
 * reached by clicks and navigation calls, then the test waits for views found by id name or text.
 * Money is given with setBalance and checked afterwards on the server's user record. Other users'
 * actions go straight to the server through post, so they already exist when the app loads.
 */
package ru.galbeto.messages;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import java.util.Arrays;

import ru.galbeto.messages.adapter.GalleryAdapter;
import ru.galbeto.messages.adapter.ImageSelectorAdapter;
import ru.galbeto.messages.app.GalleryBarPollService;
import ru.galbeto.messages.model.GalleryUser;
import ru.galbeto.messages.model.ImageSelector;
import standin.TestData;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

/** The gallery, its bar, top placement and VIP, paid with coins, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPaidTest {
    private static final String ANNA = "anna@example.org";
    private static final String PASSWORD = "secret";
    /**
     * The refusal every purchase shows in the snackbar when the balance is short.
     */
    private static final String NO_MONEY = "Недостаточно средств на счете. Пополните счет";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so balances and gallery places never carry over between
        // tests.
        TestSupport.freshProcess();
        server = TestSupport.startServer();
        server.addUser(ANNA, PASSWORD, "Анна");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void galleryBarIsFilledAtOnceUpdatedLiveAndShownOnTheViewsScreen() throws Exception {
        // Olga is placed before login, so the bar holds one user as soon as it first loads.
        place("olga@example.org", "Ольга");
        MainActivity activity = login();
        final RecyclerView bar = (RecyclerView) activity.findViewById(R.id.gallery_list);
        waitFor("the bar filled", () -> bar.getAdapter() != null && bar.getAdapter().getItemCount() == 1);

        // Robolectric only records the poll service that the bar starts; it is run here as Android runs it
        final Application app = RuntimeEnvironment.getApplication();
        waitFor("the poll service started", () -> shadowOf(app).peekNextStartedService() != null);
        // startCommand(0, 1) runs the recorded intent with no flags and start id 1.
        ServiceController<GalleryBarPollService> poll = Robolectric.buildService(GalleryBarPollService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Petr is placed after the bar has loaded; the count must still reach 2 without the screen
        // being reopened.
        place("petr@example.org", "Пётр");
        waitFor("the new user in the bar", () -> bar.getAdapter().getItemCount() == 2);
        poll.destroy();

        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_views));
        waitForScreen(activity, UserViewsFragment.class);
        final RecyclerView viewsBar = (RecyclerView) activity.findViewById(R.id.gallery_list);
        // The views screen has its own bar, and it must list both Olga and Petr.
        waitFor("the bar on the views screen", () -> find("gallery_list") != null
                && viewsBar.getAdapter().getItemCount() == 2);

        find("gallery_add").performClick();
        waitForScreen(activity, GalleryAddFragment.class);
    }

    @Test
    public void aSecondStartOfTheBarsPollStartsNoSecondLoop() throws Exception {
        // Starts the poll on the gallery channel from a moment just before the server's current
        // time.
        Intent start = new Intent().putExtra(GalleryBarPollService.KEY_CHANNEL, "gallery")
                .putExtra(GalleryBarPollService.KEY_TIMESTAMP, StandInServer.httpDate(StandInServer.now() - 1));
        // The intent_new_gallery_user action and a payload with an empty object are passed along;
        // a result of size one means a single loop despite two starts.
        assertEquals(1, TestSupport.pollStartedTwice(server, GalleryBarPollService.class, start,
                "intent_new_gallery_user", new JSONObject().put("object", new JSONObject())).size());
    }

    @Test
    public void galleryListsThePlacedUsersAndOpensAProfile() throws Exception {
        int olga = place("olga@example.org", "Ольга");
        // Olga's slogan is saved before login, so the list's only row must carry both her name and
        // the slogan.
        post("olga@example.org", "GALLERY_SAVE", "num", "0", "slogan", "Привет всем");
        MainActivity activity = login();
        openGallery(activity);
        final ListView list = (ListView) find("gallery_users");
        waitFor("the gallery listed", () -> list.getChildCount() == 1);
        assertTrue(find("Ольга") != null && find("Привет всем") != null);

        list.performItemClick(list.getChildAt(0), 0, 0);
        AnketaFragment profile = waitForScreen(activity, AnketaFragment.class);
        // The profile opens for the clicked user: its contactOid argument equals the oid that
        // place returned for Olga.
        assertEquals(olga, profile.getArguments().getInt("contactOid"));

        // Back from the profile the list is shown as it was, without asking the server again.
        TestSupport.network(server, false);
        activity.onBackPressed();
        waitForScreen(activity, GalleryFragment.class);
        // After 1.5 s of simulated time with the network off, the gallery must still be the
        // current screen and still show Olga.
        TestSupport.pump(1500);
        assertTrue(TestSupport.screen(activity) instanceof GalleryFragment && find("Ольга") != null);
    }

    @Test
    public void buyingGalleryPlacesIsRefusedWithoutCoinsAndChargedWithThem() throws Exception {
        MainActivity activity = login();
        find("gallery_add").performClick();
        waitForScreen(activity, GalleryAddFragment.class);
        // Anna starts outside the gallery, as the state text confirms.
        waitFor("the gallery state", () -> find("Вас сейчас нет в галерее") != null);

        // With zero coins the purchase is refused: the balance stays 0 and Anna is not placed.
        find("gallery_pay_account").performClick();
        waitForSnackbar(NO_MONEY);
        assertEquals(0, server.findUser(ANNA).balance);
        assertFalse(TestData.inGallery(server, ANNA));

        // 100 coins, then three places: 100 − 3 × 10 = 70, the same 10 per place that place()
        // pays.
        server.setBalance(ANNA, 100);
        ((Spinner) find("quantity_spinner")).setSelection(1); // 3 places
        find("gallery_pay_account").performClick();
        waitForSnackbar("Успешно оплачено со счета");
        assertEquals(70, server.findUser(ANNA).balance);

        // Back on the previous screen, the bar lists Anna herself as its single user.
        activity.onBackPressed();
        final RecyclerView bar = (RecyclerView) activity.findViewById(R.id.gallery_list);
        waitFor("oneself in the bar", () -> find("gallery_list") != null && bar.getAdapter().getItemCount() == 1);
    }

    @Test
    public void gallerySloganAndPhotoAreEditedAndShownInTheGallery() throws Exception {
        // Anna gets two photos; only the second one's thumbnail URL is kept, so the test can check
        // which photo the gallery shows.
        TestData.photo(server, server.findUser(ANNA), false);
        String second = TestData.photo(server, server.findUser(ANNA), false);
        // 10 coins buy one place, so Anna is already in the gallery when she logs in and the
        // slogan edit control is there.
        server.setBalance(ANNA, 10);
        post(ANNA, "ADD_TO_GALLERY", "quantity", "1");
        MainActivity activity = login();
        find("gallery_add").performClick();
        waitFor("the gallery state", () -> find("slogan_edit") != null);
        find("slogan_edit").performClick();
        waitForScreen(activity, GalleryEditFragment.class);
        // The editor must list both photos as thumbnails before any click.
        waitFor("the own photos", () -> find("thumbnails") != null && ((RecyclerView) find("thumbnails")).getChildCount() == 2);
        final RecyclerView photos = (RecyclerView) find("thumbnails");

        // Picks the second photo, the one whose URL is held in second.
        photos.getChildAt(1).performClick();
        ((EditText) find("slogan")).setText("Давай знакомиться");
        find("gallery_edit").performClick();
        waitForSnackbar("Успешно изменен");

        activity.onBackPressed();
        waitForScreen(activity, GalleryAddFragment.class);
        // After saving, the add page shows the new slogan; the gallery opened from there must show
        // Anna's row with that slogan and the second photo's thumbnail.
        waitFor("the gallery state", () -> text("slogan").equals("Давай знакомиться"));
        find("gallery_show").performClick();
        GalleryFragment gallery = waitForScreen(activity, GalleryFragment.class);
        final ListView list = (ListView) gallery.getView().findViewById(R.id.gallery_users);
        waitFor("the gallery listed", () -> list.getChildCount() == 1);
        assertEquals("Давай знакомиться", ((TextView) list.getChildAt(0).findViewById(R.id.slogan)).getText().toString());
        assertEquals(second, ((GalleryAdapter) list.getAdapter()).getUser(0).getThumbnailUrl());
    }

    @Test
    public void theEmptyGalleryNoteGoesWhenUsersCome() {
        // A plain View serves as the empty note; after one user built from empty JSON is added,
        // the note must be GONE.
        View empty = new View(RuntimeEnvironment.getApplication());
        GalleryAdapter gallery = new GalleryAdapter(RuntimeEnvironment.getApplication(), R.layout.list_row_gallery_user, null, empty);
        assertEquals(View.GONE, TestSupport.emptyViewOnceFilled(gallery, empty, () -> gallery.add(new GalleryUser(new JSONObject()))));
    }

    @Test
    public void anImageIsPickedInASelectorMadeWithItsList() {
        // No assertion: clicking the only item of a freshly built selector must simply not throw.
        ImageSelectorAdapter selector = new ImageSelectorAdapter(Arrays.asList(new ImageSelector(7, "", false)));
        selector.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0).itemView.performClick();
    }

    @Test
    public void aShorterImageListDropsTheSelectionPastItsEnd() {
        // The first list has two entries and the replacement has one, so the selected number must
        // fall back to 0.
        ImageSelectorAdapter selector = new ImageSelectorAdapter(Arrays.asList(new ImageSelector(1, "", false), new ImageSelector(2, "", true)));
        selector.setImagesList(Arrays.asList(new ImageSelector(3, "", false)));
        assertEquals(Integer.valueOf(0), selector.getSelectedItemNum());
    }

    @Test
    public void profileIsMadeTopFreeOnceThenForCoins() throws Exception {
        // Olga takes her free raise first, so Anna starts at rank 2 and the top page says so.
        server.addUser("olga@example.org", PASSWORD, "Ольга");
        post("olga@example.org", "MAKE_TOP", "type", "FREE");
        MainActivity activity = login();
        openAccount(activity);
        waitFor("the rank", () -> text("rank_position").equals("2"));
        find("maketop_wrap").performClick();
        waitFor("the top screen", () -> text("rank_position_info").equals("Ваша анкета на 2 месте"));

        // Paying with no coins is refused, while the free raise goes through.
        find("maketop_pay_account").performClick();
        waitForSnackbar(NO_MONEY);
        find("maketop_free").performClick();
        waitForSnackbar("Анкета успешно поднята");

        activity.onBackPressed();
        // After the free raise Anna ranks 1; the free option is now disabled and a note names the
        // next free one.
        waitFor("the rank", () -> text("rank_position").equals("1"));
        find("maketop_wrap").performClick();
        waitFor("the top screen", () -> text("free_maketop_info").startsWith("Следующее бесплатное"));
        assertFalse(find("maketop_free").isEnabled());

        // 25 coins and a paid raise leave 5, so the raise costs 20.
        server.setBalance(ANNA, 25);
        find("maketop_pay_account").performClick();
        waitForSnackbar("Успешно оплачено со счета. Анкета поднимется через несколько минут");
        assertEquals(5, server.findUser(ANNA).balance);
    }

    @Test
    public void vipIsRefusedWithoutCoinsAndBoughtWithThem() throws Exception {
        MainActivity activity = login();
        openAccount(activity);
        // A new account shows a balance of 0 and an empty VIP field.
        waitFor("the account", () -> text("balance").equals("0"));
        assertEquals("", text("vip"));
        find("vip_wrap").performClick();
        waitFor("the VIP screen", () -> text("vip_info").equals("Отключен"));

        find("vip_pay_account").performClick();
        waitForSnackbar(NO_MONEY);
        assertEquals(0, server.findUser(ANNA).balance);

        // 150 coins buy VIP with 50 left, a price of 100; the VIP page then reports it as on until
        // a given date.
        server.setBalance(ANNA, 150);
        find("vip_pay_account").performClick();
        waitForSnackbar("Успешно оплачено со счета");
        assertTrue(text("vip_info").startsWith("Включен\nБудет до: "));
        assertEquals(50, server.findUser(ANNA).balance);

        // Back on the account page, the balance reads 50 and the VIP field is no longer empty.
        activity.onBackPressed();
        waitFor("the account", () -> text("balance").equals("50"));
        assertNotEquals("", text("vip"));
    }

    // ---- helpers ----

    private MainActivity login() throws Exception {
        // Logs in as Anna through the login screen and returns once the contacts screen appears.
        MainActivity activity = TestSupport.launch();
        waitForScreen(activity, LoginScreenFragment.class);
        ((EditText) find("email")).setText(ANNA);
        ((EditText) find("login_password")).setText(PASSWORD);
        find("login_button").performClick();
        waitForScreen(activity, ContactsFragment.class);
        return activity;
    }

    private void openAccount(MainActivity activity) throws Exception {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_account));
        waitForScreen(activity, AccountFragment.class);
    }

    private void openGallery(MainActivity activity) throws Exception {
        openAccount(activity);
        find("gallery_wrap").performClick();
        waitFor("the gallery state", () -> find("gallery_show") != null);
        find("gallery_show").performClick();
        waitForScreen(activity, GalleryFragment.class);
    }

    private static String text(String id) {
        View view = find(id);
        // A missing view reads as "", so any condition built on it is simply false while the view
        // is absent, instead of throwing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static void waitForSnackbar(final String message) throws Exception {
        waitFor("the message " + message, () -> text("snackbar_text").equals(message));
    }

    /** Another user who buys a gallery place, as the site's other clients do; gives the user's oid. */
    private int place(String email, String name) throws Exception {
        // Exactly 10 coins pay for quantity 1, so the user ends with no coins and one place.
        int oid = server.addUser(email, PASSWORD, name).oid;
        server.setBalance(email, 10);
        post(email, "ADD_TO_GALLERY", "quantity", "1");
        return oid;
    }

    /** An action posted to the stand-in server as the given user; it must succeed. */
    private JSONObject post(String email, String action, String... pairs) throws Exception {
        JSONObject answer = TestSupport.post(server, email, PASSWORD, action, pairs);
        // The answer itself is the assertion message, so a refused action shows the server's
        // reason.
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        return answer;
    }
}
