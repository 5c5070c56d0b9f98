package ru.galbeto.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.design.widget.NavigationView;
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
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
    private static final String HELP = "commands: tap ID|TEXT, type ID TEXT, item LIST POSITION, "
            + "longtap LIST POSITION, menu ID, drawer TITLE, back, wait SECONDS, views, "
            + "staff COMMAND (stand-in server), notifications, "
            + "notification N [BUTTON] (tap one, or one of its buttons), quit";

    @Test
    public void start() throws Exception {
        // A spinner that is not shown animates without end: frames come only as the clock moves,
        // or the looper never gets idle.
        ShadowChoreographer.setPaused(true);
        TestSupport.freshProcess();
        TestSupport.hostServices = true;
        StandInServer server = null;
        if (System.getProperty("messages.server", "").isEmpty()) {
            server = TestSupport.startServer();
            System.out.println("stand-in server at " + server.baseUrl());
        }
        MainActivity activity = TestSupport.launch();
        File shot = new File("target/screen.png");
        TestSupport.pump(2000);
        TestSupport.screenshot(activity, shot);
        System.out.println("screen: " + shot.getAbsolutePath() + "\n" + HELP);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                System.out.println(run(activity, server, line.trim().split("\\s+", 3)));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            TestSupport.pump(1500);
            // The phone's pushes, as Firebase's host hands them over.
            if (TestSupport.deliverPushes() > 0) {
                TestSupport.pump(1000);
            }
            TestSupport.screenshot(activity, shot);
            System.out.println("screen: " + shot.getAbsolutePath());
        }
        TestSupport.stopServices();
        if (server != null) {
            server.stop();
        }
    }

    private static String run(MainActivity activity, StandInServer server, String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                return view(words[1]).performClick() ? "tapped" : "tapped (no listener)";
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                return "typed";
            case "item":
            case "longtap":
                AbsListView list = (AbsListView) view(words[1]);
                int position = Integer.parseInt(words[2]);
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (words[0].equals("item")) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (list.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
                    list.setItemChecked(position, !list.isItemChecked(position));
                } else {
                    AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                    listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                }
                return "done";
            case "menu":
                int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
                return shadowOf(activity).clickMenuItem(id) ? "done" : "no such menu item";
            case "drawer":
                String title = words.length > 2 ? words[1] + " " + words[2] : words[1];
                MenuItem item = findItem(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu(), title);
                if (item == null) {
                    return "no such drawer item";
                }
                activity.onNavigationItemSelected(item);
                return "done";
            case "back":
                activity.onBackPressed();
                return "back";
            case "wait":
                TestSupport.pump(Long.parseLong(words[1]) * 1000);
                return "waited";
            case "views":
                StringBuilder text = new StringBuilder();
                for (View root : TestSupport.windows()) {
                    describe(root, text);
                }
                return text.toString();
            case "notifications":
                StringBuilder shownList = new StringBuilder();
                int n = 0;
                for (Notification shown : notifications()) {
                    shownList.append(n++).append(": ").append(shown.extras.getString(Notification.EXTRA_TITLE))
                            .append(" — ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
                }
                return shownList.toString();
            case "notification":
                Notification tapped = notifications().get(Integer.parseInt(words[1]));
                PendingIntent intent = tapped.contentIntent;
                for (Notification.Action button : tapped.actions) {
                    if (words.length > 2 && String.valueOf(button.title).equals(words[2])) {
                        intent = button.actionIntent;
                    }
                }
                TestSupport.send(intent);
                return "sent";
            case "staff":
                return server == null ? "the server runs elsewhere: type staff commands on its console"
                        : server.staff(words.length > 2 ? words[1] + " " + words[2] : words[1]);
            default:
                return HELP;
        }
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static View view(String idOrText) {
        View view = TestSupport.find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("no view shown with id or text " + idOrText);
        }
        return view;
    }

    private static MenuItem findItem(Menu menu, String title) {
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
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (view instanceof CompoundButton) {
            shown += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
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
