/*
 * Drives a launched MainActivity from commands read one per line from standard input, until end of
 * input or a line "quit". start resets the process state, starts a StandInServer unless
 * messages.server is already set, launches, and after each command pumps the looper, answers
 * pending permission and camera requests, delivers the server's pushes while the network is on and
 * rewrites the screenshot. run dispatches on the command's first word; view, rows, scrollTo, tap,
 * menu and findItem turn id names, titles and positions into views and menu items, and describe
 * lists the shown views for the views command. A failing command is printed and the loop goes on.
 */
package ru.galbeto.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.galbeto.messages.app.AppController;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): Android's start under Robolectric. The application class and the
 * manifest's launcher activity come up against the stand-in server (or the server that the
 * property messages.server names), and each screen is saved to target/screen.png. Commands read
 * from standard input act as a user would (see HELP); after each, the pushes that the server has
 * for this phone are handed to the app, as Firebase's host does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /**
     * Printed at the start and also returned by run for any unknown command word.
     */
    private static final String HELP = "commands: tap ID|TEXT, type ID TEXT, item LIST POSITION, "
            + "longtap LIST POSITION, scroll LIST, menu ID|TITLE, drawer [TITLE], back, wait SECONDS, views, "
            + "staff COMMAND (stand-in server), notifications, network off|on, picture FILE, camera FILE, "
            + "notification N [BUTTON] (tap one, or one of its buttons), quit";

    @Test
    public void start() throws Exception {
        // A spinner that is not shown animates without end: frames come only as the clock moves,
        // or the looper never gets idle.
        ShadowChoreographer.setPaused(true);
        TestSupport.freshProcess();
        // Set after freshProcess, which turns hostServices off, so that services the app starts
        // are actually run by each step.
        TestSupport.hostServices = true;
        StandInServer server = null;
        // With the property already set the app talks to that server and the local variable stays
        // null, which the network and staff commands check.
        if (System.getProperty("messages.server", "").isEmpty()) {
            server = TestSupport.startServer();
            System.out.println("stand-in server at " + server.baseUrl());
        }
        MainActivity activity = TestSupport.launch();
        File shot = new File("target/screen.png");
        // Two seconds of real time let the first screen load before the first screenshot.
        TestSupport.pump(2000);
        TestSupport.screenshot(activity, shot);
        System.out.println("screen: " + shot.getAbsolutePath() + "\n" + HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The loop ends on end of input or a trimmed line "quit"; blank lines do nothing.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                // Any exception from a command, including a missing word such as "type" alone, is
                // printed as "failed:" and the session continues.
                System.out.println(run(activity, server, line.trim()));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            TestSupport.pump(1500);
            // The user taps Allow, and the camera gives its photo.
            if (TestSupport.allowPermissions(activity) | TestSupport.takePhoto(activity)) {
                TestSupport.pump(1500);
            }
            // The phone's pushes, as Firebase's host hands them over while the phone is online.
            try {
                // Pushes are fetched only while the app reports a connection; only IOException is
                // caught here, so any other failure from deliverPushes ends the session.
                if (AppController.isNetworkAvailable() && TestSupport.deliverPushes() > 0) {
                    TestSupport.pump(1000);
                }
            } catch (IOException e) {
                System.out.println("pushes not fetched: " + e);
            }
            // The same file is overwritten after every command.
            TestSupport.screenshot(activity, shot);
            System.out.println("screen: " + shot.getAbsolutePath());
        }
        TestSupport.stopServices();
        if (server != null) {
            server.stop();
        }
    }

    private static String run(MainActivity activity, StandInServer server, String line) throws Exception {
        // At most three words, so the third keeps its spaces: "type message Привет всем" gives
        // "type", "message" and "Привет всем".
        String[] words = line.split("\\s+", 3);
        // What follows the command, spaces and all.
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "tap":
                // Goes through this class's tap, which climbs to the nearest clickable parent.
                return tap(view(rest));
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                return "typed";
            case "item":
            case "longtap":
                // Positions are zero-based adapter positions; one at or beyond the loaded row
                // count is answered with a message instead of an exception.
                int position = Integer.parseInt(words[2]);
                View listView = view(words[1]);
                if (position >= rows(listView)) {
                    return "no row " + position + ": " + rows(listView) + " loaded";
                }
                if (listView instanceof RecyclerView) {
                    // A RecyclerView binds the row only after layout, so it is scrolled to and the
                    // looper pumped before its view holder is looked up.
                    scrollTo(listView, position);
                    TestSupport.pump(200);
                    View holder = ((RecyclerView) listView).findViewHolderForAdapterPosition(position).itemView;
                    // "item" taps the holder's view; "longtap" reports whether a long-click
                    // listener handled it.
                    return words[0].equals("item") ? tap(holder) : holder.performLongClick() ? "done" : "no listener";
                }
                AbsListView list = (AbsListView) listView;
                // Scrolls only when the row is off screen, since a ListView keeps child views only
                // for visible rows.
                if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                    scrollTo(list, position);
                    TestSupport.pump(200);
                }
                // Children are indexed from the first visible row: with row 5 first visible,
                // position 7 is child 2.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (words[0].equals("item")) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (list.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
                    list.setItemChecked(position, !list.isItemChecked(position));
                } else {
                    AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                    // Throws NullPointerException when the list has no long-click listener; start
                    // prints it as a failed command.
                    listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                }
                return "done";
            case "scroll":
                // To the last row, so that the list's own scroll listener sees its end.
                View scrolled = view(words[1]);
                scrollTo(scrolled, rows(scrolled) - 1);
                return "scrolled";
            case "menu":
                return menu(activity, rest);
            case "drawer":
                if (rest.isEmpty()) {
                    ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                    return "drawer opened";
                }
                // The title is searched through the whole navigation menu, submenus included, and
                // the item is selected without opening the drawer.
                MenuItem item = findItem(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu(), rest);
                if (item == null) {
                    return "no such drawer item";
                }
                activity.onNavigationItemSelected(item);
                return "done";
            case "back":
                activity.onBackPressed();
                return "back";
            case "wait":
                // Whole seconds of real time, e.g. "wait 3" pumps for 3000 ms.
                TestSupport.pump(Long.parseLong(words[1]) * 1000);
                return "waited";
            case "views":
                StringBuilder text = new StringBuilder();
                // Windows are described activity first and the newest window (a dialog) last.
                for (View root : TestSupport.windows()) {
                    describe(root, text);
                }
                return text.toString();
            case "notifications":
                StringBuilder shownList = new StringBuilder();
                int n = 0;
                // Numbered from 0 in the order the NotificationManager shadow returns them;
                // "notification N" uses the same numbers.
                for (Notification shown : notifications()) {
                    shownList.append(n++).append(": ").append(shown.extras.getString(Notification.EXTRA_TITLE))
                            .append(" — ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
                }
                return shownList.toString();
            case "notification":
                Notification tapped = notifications().get(Integer.parseInt(words[1]));
                // The notification's own intent is used unless the third word equals an action
                // button's title, in which case that button's intent replaces it (the last match
                // wins).
                PendingIntent intent = tapped.contentIntent;
                for (Notification.Action button : tapped.actions) {
                    if (words.length > 2 && String.valueOf(button.title).equals(words[2])) {
                        intent = button.actionIntent;
                    }
                }
                // TestSupport.send delivers an intent for MainActivity to the running activity's
                // onNewIntent.
                TestSupport.send(intent);
                return "sent";
            case "network":
                // Only "on" turns the network on; any other word turns it off.
                TestSupport.network(server, words[1].equals("on"));
                return "network " + words[1];
            case "picture":
                TestSupport.putPicture(new File(rest));
                return "picture on the phone";
            case "camera":
                TestSupport.camera(new File(rest));
                return "the camera's next photo: " + rest;
            case "staff":
                // Staff commands reach only a server running in this process.
                return server == null ? "the server runs elsewhere: type staff commands on its console"
                        : server.staff(rest);
            default:
                return HELP;
        }
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app has posted, as recorded by Robolectric's shadow.
        return shadowOf(manager).getAllNotifications();
    }

    private static View view(String idOrText) {
        View view = TestSupport.find(idOrText);
        if (view == null) {
            // Fails with a message naming what was looked for, instead of a NullPointerException
            // later.
            throw new IllegalArgumentException("no view shown with id or text " + idOrText);
        }
        return view;
    }

    /** The rows that a list (RecyclerView, ListView or GridView) has loaded. */
    private static int rows(View list) {
        // The adapter's item count for a RecyclerView, the list's own count otherwise.
        return list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount()
                : ((AbsListView) list).getCount();
    }

    /** Scrolls a list (RecyclerView, ListView or GridView) to the row. */
    private static void scrollTo(View list, int position) {
        // A RecyclerView scrolls to the adapter position; an AbsListView selects the row, which
        // brings it into view.
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(position);
        } else {
            ((AbsListView) list).setSelection(position);
        }
    }

    /** Taps as a finger does: the view, or where it has no click listener, its nearest clickable parent. */
    private static String tap(View view) {
        View target = view;
        // Climbs while the view neither has a listener nor is clickable: a TextView inside a
        // clickable row taps the row.
        while (!target.hasOnClickListeners() && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        // If no ancestor qualified, the original view is tapped after all.
        if (!target.hasOnClickListeners() && !target.isClickable()) {
            target = view;
        }
        // A clickable view without a listener (a check box) handles the tap itself.
        return target.performClick() || target.isClickable() ? "tapped" : "tapped (no listener)";
    }

    /**
     * Taps an item of the open selection bar (action mode) or, with none open, of the options
     * menu: by id (a name, or a number) or by title.
     */
    private static String menu(MainActivity activity, String idOrTitle) throws Exception {
        // AppCompat's delegate keeps the open action mode in a private field that is read by
        // reflection; it fails with NoSuchFieldException if the delegate's class does not declare
        // it.
        Field field = activity.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getDelegate());
        Menu menu = mode != null ? mode.getMenu() : ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // A number is used as the id as written; a name is resolved as an id resource, and
        // getIdentifier answers 0 when there is none.
        int id = idOrTitle.matches("-?\\d+") ? Integer.parseInt(idOrTitle)
                : activity.getResources().getIdentifier(idOrTitle, "id", activity.getPackageName());
        // When the id gives no item, the title is searched instead, submenus included.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = findItem(menu, idOrTitle);
        }
        if (mode != null) {
            // In action mode the item is run through the bar's own menu; a missing or unhandled
            // item yields the message.
            return item != null && menu.performIdentifierAction(item.getItemId(), 0) ? "done"
                    : "no such item in the selection bar";
        }
        // For the options menu an id that resolved to a resource is still clicked even when the
        // toolbar's menu lacks the item; only no item and no id gives up.
        if (item == null && id == 0) {
            return "no such menu item";
        }
        // Robolectric's shadow dispatches the click to the activity's menu handling with that id.
        shadowOf(activity).clickMenuItem(item != null ? item.getItemId() : id);
        return "done";
    }

    private static MenuItem findItem(Menu menu, String title) {
        // Depth first in menu order: the first item whose title equals the text exactly wins,
        // including items in submenus.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One line per shown view with an id or a text: what can be tapped or typed into. */
    private static void describe(View view, StringBuilder text) {
        // isShown is false for every view under a hidden parent, so a whole hidden subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Only ids whose top byte is 0x7f are given their resource entry name; any other id prints
        // as an empty name.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Menu item views print their item's title instead of their own text.
        if (view instanceof TextView && view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null) {
            shown = String.valueOf(((MenuView.ItemView) view).getItemData().getTitle());
        }
        if (view instanceof CompoundButton) {
            // Switches and check boxes add their state, e.g. "save_password  [on]".
            shown += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        // A view with neither an id name nor text prints nothing, but its children are still
        // visited.
        if (!id.isEmpty() || !shown.isEmpty()) {
            text.append(view.getClass().getSimpleName()).append(' ').append(id).append(' ')
                    .append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
