package ru.galbeto.messages;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static ru.galbeto.messages.TestSupport.find;
import static ru.galbeto.messages.TestSupport.launch;
import static ru.galbeto.messages.TestSupport.waitForScreen;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginOpensTheGeneralFolder() throws Exception {
        server.addUser("anna@example.org", "secret", "Анна");
        MainActivity activity = launch();
        waitForScreen(activity, LoginScreenFragment.class);

        ((EditText) find("email")).setText("anna@example.org");
        ((EditText) find("login_password")).setText("secret");
        find("login_button").performClick();

        ContactsFragment contacts = waitForScreen(activity, ContactsFragment.class);
        assertEquals(Integer.valueOf(1), Integer.valueOf(contacts.getArguments() == null ? 1
                : contacts.getArguments().getInt("folder", 1)));
    }
}
