/*
 * Checks where a launch lands: with nothing saved on LoginScreenFragment, with a saved account
 * known to the server on a ContactsFragment for folder 1. Each test resets static state and starts
 * a fresh StandInServer, stopped afterwards.
 */
package ru.galbeto.messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.util.CacheStorage;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static ru.galbeto.messages.TestSupport.launch;
import static ru.galbeto.messages.TestSupport.waitForScreen;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewUserSeesTheLoginScreen() throws Exception {
        waitForScreen(launch(), LoginScreenFragment.class);
    }

    @Test
    public void aSavedAccountOpensItsGeneralFolder() throws Exception {
        server.addUser("anna@example.org", "secret", "Анна");
        // Anna exists on the server and her credentials are stored before launch, so the start
        // signs in straight away.
        new CacheStorage(AppController.appContext).saveEmailPassword("Анна", "", "anna@example.org", "secret");

        ContactsFragment contacts = waitForScreen(launch(), ContactsFragment.class);
        // The folder argument of the opened screen must be 1.
        assertEquals(1, contacts.getArguments().getInt("folder"));
    }
}
