/*
 * Runs the profile, account and own-photo flows through MainActivity against a StandInServer,
 * signing in through the real login screen and then moving on by drawer items, clicks, menu
 * actions and intents. setUp pauses the Choreographer, starts a fresh server with two users and a
 * filled-in profile for one of them, and launches the activity signed out, so every screen test
 * starts with login. The Answer class and answer() turn the app's asynchronous HTTP callbacks into
 * a string, either the JSON text or a prefixed message, which lets tests call the API directly and
 * compare results. Tests name views by id strings or shown text through TestSupport.find.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import ru.galbeto.messages.adapter.AccountPhotoSingleSelectAdapter;
import ru.galbeto.messages.adapter.AccountPhotosAdapter;
import ru.galbeto.messages.adapter.PhotosAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.Photo;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.waitFor;
import static ru.galbeto.messages.TestSupport.waitForScreen;

/** Profiles, the account and the own photos, through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private StandInServer server;
    /**
     * Kept so tests can read the oid the server gave this user and the age used in the shown
     * titles.
     */
    private StandInServer.User boris;
    private MainActivity activity;
    /**
     * The bundled picture from the test resource photo.jpg, used for every upload and camera
     * answer.
     */
    private File jpeg;

    @Before
    public void setUp() throws Exception {
        // A spinner that is not shown animates without end: frames come only as the clock moves,
        // or the looper never gets idle.
        ShadowChoreographer.setPaused(true);
        TestSupport.freshProcess();
        server = TestSupport.startServer();
        server.addUser("anna@example.org", "secret", "Анна");
        boris = server.addUser("boris@example.org", "secret", "Борис");
        // These profile fields feed the profile screen: the test expects place 11 to show "Москва,
        // Россия" and metro 11_0 to show "Арбатская".
        boris.gender = "M";
        boris.birth = "01.02.1990";
        boris.place = 11;
        boris.metro = "11_0";
        jpeg = new File(getClass().getResource("/photo.jpg").toURI());
        // The activity starts signed out; login waits for LoginScreenFragment before it types
        // anything.
        activity = TestSupport.launch();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    // ---- another user's profile ----

    @Test
    public void profileShowsPhotosAndUnlocksHiddenOnesWithThePassword() throws Exception {
        // Two approved photos, one open and one hidden, make the counter read 1/2.
        borisHasPhotos("tulip");
        AnketaFragment anketa = openBorisProfile();
        assertEquals("Борис, " + boris.age(), text("toolbar_title"));
        assertEquals("Москва, Россия", text("place_description"));
        assertEquals("Сейчас на сайте", text("online_status_text"));
        assertNotNull(find("Арбатская"));
        assertEquals("1/2", text("view_pager_counter"));

        ((ViewPager) find("view_pager")).setCurrentItem(1);
        assertTrue(find("lock").isShown());
        enterHiddenPassword("rose");
        waitFor("the refusal", () -> find("Неверный пароль") != null);
        assertTrue(pager(anketa).isHidden(1));

        enterHiddenPassword("tulip");
        waitFor("the hidden photo", () -> !pager(anketa).isHidden(1));
        // Once unlocked, the photo's URL points under the server's /files/ path and the count
        // stays at 2.
        assertTrue(pager(anketa).getPhotoUrls().get(1).startsWith(server.baseUrl() + "/files/"));
        assertEquals("1/2", text("view_pager_counter"));

        // Boris sees the view of his profile
        AppController.setEmail("boris@example.org");
        JSONObject info = new JSONObject(answer(c -> new HTTP().getUserInfo(activity, c)));
        assertEquals(1, info.getJSONObject("object").getInt("views_24hours"));
    }

    @Test
    public void profileAddsToFavouritesOpensPhotosAndWrites() throws Exception {
        borisHasPhotos("tulip");
        openBorisProfile();
        // folderCount(2) asks the server for the favourites folder, so the wait ends only when the
        // server holds one contact there.
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        waitFor("favourites", () -> folderCount(2) == 1);

        // A tap on the pager item opens the full photo screen, which must keep the counter at 1/2.
        find("viewPagerItem").performClick();
        waitForScreen(activity, PhotosFragment.class);
        waitFor("the photos", () -> "1/2".equals(text("view_pager_counter")));

        activity.onBackPressed();
        waitForScreen(activity, AnketaFragment.class);
        waitFor("the profile", () -> find("wrapper") != null);
        shadowOf(activity).clickMenuItem(R.id.action_send_message);
        MessagesFragment messages = waitForScreen(activity, MessagesFragment.class);
        // The message screen must carry the user's oid and a positive contact id, the latter
        // assigned only once a contact exists.
        assertEquals(boris.oid, messages.getArguments().getInt("contactOid"));
        assertTrue(messages.getArguments().getInt("contactId") > 0);
    }

    // ---- own account ----

    @Test
    public void accountShowsTheUserAndOpensTheSiteInABrowser() throws Exception {
        // The balance is set before login so the account screen's first load shows "15".
        server.setBalance("boris@example.org", 15);
        login("boris@example.org");
        openAccount();
        waitFor("the account", () -> ("Борис, " + boris.age()).equals(text("name")));
        assertEquals("15", text("balance"));
        assertTrue(text("rank_position").length() > 0);

        // The browser component is registered for ACTION_VIEW on http and https so the app's
        // intent to open the site resolves; browsed() then reads the intent that was started.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addDataScheme("https");
        TestSupport.handle(browser, web);
        find("account_add_wrap").performClick();
        waitForScreen(activity, AccountAddFragment.class);
        find("run_in_browser").performClick();
        // Each run_in_browser button opens the site with a url parameter naming its own page,
        // /account.php here and /edit_home.php from the profile edit screen.
        assertTrue(browsed().contains("url=/account.php"));

        activity.onBackPressed();
        waitForScreen(activity, AccountFragment.class);
        find("anketa").performClick();
        waitForScreen(activity, AnketaEditFragment.class);
        find("run_in_browser").performClick();
        assertTrue(browsed().contains("url=/edit_home.php"));
    }

    // ---- own photos ----

    @Test
    public void takenPhotoIsUploadedAndShownByCategoryOnceApproved() throws Exception {
        login("boris@example.org");
        openPhotos();
        waitFor("no photos", () -> find("Фотографий пока нет") != null);
        // camera() sets what the camera returns, and takePhoto must report true for the add screen
        // to follow.
        TestSupport.camera(jpeg);
        find("take_photo").performClick();
        assertTrue(TestSupport.takePhoto(activity));

        waitForScreen(activity, AccountPhotoAddSingleFragment.class);
        ((TextView) find("edit_title")).setText("У моря");
        ((CompoundButton) find("photo_hidden_switch")).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitForScreen(activity, AccountPhotosFragment.class);
        waitFor("the new photo", () -> find("На проверке") != null);
        Photo photo = photoShown(0);
        assertEquals("У моря", photo.getDescr());
        assertTrue(photo.isHidden() && photo.isNotApprovedYet());

        // After staff approval, reopening the photos screen makes the list reload; the hidden
        // photo moves to "Скрытые фото" and the pending heading goes.
        server.staff("approve " + photo.getOid());
        activity.onBackPressed();
        openPhotos();
        waitFor("the approved photo", () -> find("Скрытые фото") != null);
        assertNull(find("На проверке"));
    }

    @Test
    public void photoTakenWhileTheAppWasEndedIsAdded() throws Exception {
        login("boris@example.org");
        openPhotos();
        TestSupport.camera(jpeg);
        find("take_photo").performClick();
        // The camera request code is kept, the activity restarted, and the result with null data
        // delivered to the new instance, which must still open the add screen.
        int asked = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity = TestSupport.restart();
        shadowOf(activity).callOnActivityResult(asked, Activity.RESULT_OK, null);
        waitForScreen(activity, AccountPhotoAddSingleFragment.class);
    }

    @Test
    public void photoPickedOnTheDeviceIsPreviewedSmallAndUploaded() throws Exception {
        File big = File.createTempFile("big", ".jpg");
        big.deleteOnExit();
        // A 3000 by 2000 picture is wider than the display, so the preview must be scaled: its
        // width must stay under twice the display width.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", big);
        saveFromTheDevice(big);
        Bitmap preview = ((BitmapDrawable) ((ImageView) find("thumbnail")).getDrawable()).getBitmap();
        assertTrue(preview.getWidth() < 2 * activity.getResources().getDisplayMetrics().widthPixels);
        waitForScreen(activity, AccountPhotosFragment.class);
        waitFor("the new photo", () -> find("На проверке") != null);
    }

    @Test
    public void theNoPhotosNoteGoesWhenPhotosCome() {
        View empty = new View(activity);
        AccountPhotosAdapter photos = new AccountPhotosAdapter(activity, R.layout.list_row_account_photos, null, empty);
        // The helper gets the adapter, its empty view and an action that adds one item; the empty
        // view must end up GONE.
        assertEquals(View.GONE, TestSupport.emptyViewOnceFilled(photos, empty, () -> photos.add(new Photo(new JSONObject()))));
    }

    @Test
    public void theNoPicturesOnThePhoneNoteGoesWhenPicturesCome() {
        View empty = new View(activity);
        AccountPhotoSingleSelectAdapter pictures = new AccountPhotoSingleSelectAdapter(activity, R.layout.list_row_account_photos, null, empty);
        // The same rule for the device picture picker, filled with a single file path.
        assertEquals(View.GONE, TestSupport.emptyViewOnceFilled(pictures, empty, () -> pictures.add("/sdcard/Pictures/photo.jpg")));
    }

    @Test
    public void refusedOrFailedUploadEndsTheSpinnerAndSaysSo() throws Exception {
        File text = File.createTempFile("note", ".jpg");
        text.deleteOnExit();
        // A file named .jpg that holds only text, so the refusal depends on its content and not
        // its name.
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        saveFromTheDevice(text);
        waitFor("the refusal", () -> find("Файл не является фотографией") != null);
        // After a refusal the progress view must be gone, not left spinning.
        assertNull(find("progress"));

        // With the server stopped, saving again has to fail with the no-internet message, end the
        // spinner and stay on AccountPhotoAddSingleFragment.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("the failure", () -> find(activity.getString(R.string.snckbr_no_internet)) != null);
        assertNull(find("progress"));
        assertTrue(screen() instanceof AccountPhotoAddSingleFragment);
    }

    @Test
    public void approvedPhotoIsEditedAndMadeTheAvatar() throws Exception {
        // Photo 1 is uploaded hidden and approved, so the first save with the avatar switch on is
        // refused.
        server.staff("photo boris@example.org " + jpeg + " hidden");
        server.staff("approve 1");
        login("boris@example.org");
        openPhotos();
        waitFor("the photo", () -> find("Скрытые фото") != null);
        clickItem(0);
        waitForScreen(activity, AccountPhotoEditFragment.class);
        waitFor("the photo", () -> find("wrapper") != null);
        ((TextView) find("edit_title")).setText("В горах");
        ((CompoundButton) find("photo_avatar_switch")).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("the refusal", () -> find("Главным может быть только одобренное открытое фото") != null);

        ((CompoundButton) find("photo_hidden_switch")).setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitForScreen(activity, AccountPhotosFragment.class);
        waitFor("the edited photo", () -> find("Фото") != null);
        Photo photo = photoShown(0);
        assertEquals("В горах", photo.getDescr());
        // The saved photo must now be the avatar, open and turned on.
        assertTrue(photo.isAvatar() && !photo.isHidden() && photo.isTurnedOn());

        openAccount();
        // The account thumbnail can only fill once an avatar exists.
        waitFor("the picture", () -> ((ImageView) find("thumbnail")).getDrawable() != null);
    }

    @Test
    public void rejectedPhotoIsDeleted() throws Exception {
        server.staff("photo boris@example.org " + jpeg);
        server.staff("reject 1");
        login("boris@example.org");
        openPhotos();
        waitFor("the photo", () -> find("Отклонённые") != null);
        // the screen comes back from its saved state, as after Android ended the app's process
        activity = TestSupport.restart();
        waitFor("the photo", () -> find("Отклонённые") != null);
        clickItem(0);
        // "Удалить" is the delete action shown for the rejected photo; afterwards the list is
        // empty.
        find("Удалить").performClick();
        waitFor("no photos", () -> find("Фотографий пока нет") != null);
        assertNull(find("Отклонённые"));
    }

    @Test
    public void hiddenPhotoPasswordIsSaved() throws Exception {
        login("boris@example.org");
        openPhotos();
        waitFor("no photos", () -> find("Фотографий пока нет") != null);
        // The password is saved through the dialog of the menu item; reopening the photos screen
        // and the dialog must show it prefilled.
        shadowOf(activity).clickMenuItem(R.id.action_hidden_photos_password);
        ((TextView) find("edit_text")).setText("tulip");
        find("OK").performClick();
        waitFor("the confirmation", () -> find("Пароль сохранён") != null);

        activity.onBackPressed();
        openPhotos();
        shadowOf(activity).clickMenuItem(R.id.action_hidden_photos_password);
        waitFor("the saved password", () -> "tulip".equals(text("edit_text")));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void uploadPartsAndHiddenPasswordRules() throws Exception {
        // Direct HTTP calls as the profile's owner: a fresh upload comes back with approved 0, and
        // a missing file gets the same refusal as a file that is not a picture.
        AppController.setEmail("boris@example.org");
        AppController.setPassword("secret");
        String path = jpeg.getPath();
        JSONObject uploaded = new JSONObject(answer(c -> new HTTP().uploadUserPhotoBASE64(path, c)));
        assertEquals(0, uploaded.getJSONObject("object").getInt("approved"));
        assertEquals("error: Файл не является фотографией",
                answer(c -> new HTTP().uploadUserPhotoBASE64(path + ".missing", c)));
        server.staff("approve 1");
        // The first request asks for avatar flag "1" on photo 1 and is refused with the message
        // shown; the second, with flag "0", is accepted and leaves the photo hidden.
        JSONObject offAvatar = photo(1, "R", -1, "1");
        JSONObject hidden = photo(1, "H", 0, "0");
        assertEquals("error: Главным может быть только одобренное открытое фото",
                answer(c -> new HTTP().saveUserPhoto(offAvatar, c)));
        answer(c -> new HTTP().saveUserPhoto(hidden, c));

        // a user without a hidden-photo password: an empty one opens nothing
        openBorisProfileAs("anna@example.org");
        // The one photo is now hidden, so the counter reads 1/1 and the lock sits on it.
        assertEquals("1/1", text("view_pager_counter"));
        enterHiddenPassword("");
        waitFor("the refusal", () -> find("Неверный пароль") != null);
    }

    // ---- helpers ----

    /** Boris has an open and a hidden approved photo, and a hidden-photo password. */
    private void borisHasPhotos(String password) throws Exception {
        // Photo oids follow upload order, so approve 1 and approve 2 refer to the open and the
        // hidden photo.
        server.staff("photo boris@example.org " + jpeg);
        server.staff("photo boris@example.org " + jpeg + " hidden");
        server.staff("approve 1");
        server.staff("approve 2");
        // The password is saved through the app's HTTP signed in as the profile's owner; the
        // screens later sign in separately through login.
        AppController.setEmail("boris@example.org");
        AppController.setPassword("secret");
        answer(c -> new HTTP().saveHiddenPhotoPassword(password, c));
    }

    private AnketaFragment openBorisProfile() throws Exception {
        return openBorisProfileAs("anna@example.org");
    }

    /** Opens Boris's profile as a notification of a profile view does. */
    private AnketaFragment openBorisProfileAs(String email) throws Exception {
        login(email);
        // onNewIntent with source NOTIFICATION_USER_VIEW and the contactOid is the notification
        // path into the profile; the wrapper view marks that the profile content is in place.
        Intent view = new Intent(activity, MainActivity.class).putExtra("source", "NOTIFICATION_USER_VIEW")
                .putExtra("contactOid", boris.oid);
        activity.onNewIntent(view);
        AnketaFragment anketa = waitForScreen(activity, AnketaFragment.class);
        waitFor("the profile", () -> find("wrapper") != null);
        return anketa;
    }

    private void login(String email) throws Exception {
        // Waits for LoginScreenFragment first, so it expects a signed-out activity; every user
        // here has the password "secret".
        waitForScreen(activity, LoginScreenFragment.class);
        ((TextView) find("email")).setText(email);
        ((TextView) find("login_password")).setText("secret");
        find("login_button").performClick();
        waitForScreen(activity, ContactsFragment.class);
    }

    private void openAccount() throws Exception {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_account));
        waitForScreen(activity, AccountFragment.class);
        waitFor("the account screen", () -> find("photos") != null);
    }

    private void openPhotos() throws Exception {
        // Opens the account first only when it is not already the current screen.
        if (!(screen() instanceof AccountFragment)) {
            openAccount();
        }
        find("photos").performClick();
        waitForScreen(activity, AccountPhotosFragment.class);
        waitFor("the photos screen", () -> find("take_photo") != null);
    }

    /** Boris picks the picture on his device and saves it as a new photo. */
    private void saveFromTheDevice(File picture) throws Exception {
        // The picture is put on the device before login so the picker lists it at position 0.
        TestSupport.putPicture(picture);
        login("boris@example.org");
        openPhotos();
        find("select_single_photo").performClick();
        waitForScreen(activity, AccountPhotoSingleSelectFragment.class);
        // allowPermissions must report true before the picker's list can be clicked.
        assertTrue(TestSupport.allowPermissions(activity));
        clickItem(0);
        waitForScreen(activity, AccountPhotoAddSingleFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_save);
    }

    private void enterHiddenPassword(String password) throws Exception {
        find("lock").performClick();
        // The dialog's password field appears only after the click is handled, hence the wait.
        waitFor("the password dialog", () -> find("password") != null);
        ((TextView) find("password")).setText(password);
        find("OK").performClick();
    }

    private PhotosAdapter pager(AnketaFragment anketa) {
        // Reads the pager through the fragment's own view rather than find, so it stays tied to
        // that fragment.
        return (PhotosAdapter) ((ViewPager) anketa.getView().findViewById(R.id.view_pager)).getAdapter();
    }

    private Photo photoShown(int position) {
        // The id "photos" names the list on the photos screen and the button on the account
        // screen, so this works only on the photos screen.
        return ((AccountPhotosAdapter) ((AdapterView<?>) find("photos")).getAdapter()).getItem(position);
    }

    private void clickItem(int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) find("photos");
        // Waits until the row exists as a child view, because performItemClick is passed that
        // child.
        waitFor("the list", () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private android.support.v4.app.Fragment screen() {
        return TestSupport.screen(activity);
    }

    private static String text(String id) {
        View view = find(id);
        // Returns null when the view is absent, which is why conditions put the literal first, as
        // in "1/2".equals(text(...)), and get false instead of an exception.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private String browsed() {
        // Robolectric's getNextStartedActivity takes the intent off its list, so each call reads a
        // different started activity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private int folderCount(int folder) throws Exception {
        // Looks the folder up by its id field rather than by position; -1 means the folder was not
        // listed.
        org.json.JSONArray list = new JSONObject(answer(c -> new HTTP().getFolders(c))).getJSONArray("object");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == folder) {
                return list.getJSONObject(i).getInt("contacts_count");
            }
        }
        return -1;
    }

    private static JSONObject photo(int oid, String type, int state, String avatar) throws Exception {
        // Builds the request saveUserPhoto is given, always with an empty description.
        return new JSONObject().put("oid", oid).put("descr", "").put("photo_type", type)
                .put("state", state).put("is_avatar", avatar);
    }

    /** An answer of the app's HTTP: the JSON, or "error: " and the message. */
    private static class Answer implements LoadCallback, CallbackJSON {
        /**
         * Stays null until a callback runs; answer() waits on that, and only the callback that
         * sets it counts.
         */
        String text;

        @Override
        public void onSuccess(JSONObject json) {
            text = json.toString();
        }

        @Override
        public void onError(String message) {
            text = "error: " + message;
        }

        @Override
        public void onConnectionError(String message) {
            // A connection failure gets its own prefix so tests can tell it apart from a refusal.
            text = "connection failed: " + message;
        }
    }

    /** Makes a call of the app's HTTP and waits for its answer. */
    private static String answer(Consumer<Answer> request) throws Exception {
        // The same Answer serves as LoadCallback and CallbackJSON, so whichever callback the call
        // uses fills text and ends the wait.
        Answer answer = new Answer();
        request.accept(answer);
        waitFor("an answer", () -> answer.text != null);
        return answer.text;
    }
}
