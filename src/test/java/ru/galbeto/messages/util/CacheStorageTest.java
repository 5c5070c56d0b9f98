/*
 * Exercises CacheStorage's store of several accounts: saving them, which one is active, logging
 * out with or without keeping the password, and removing a password or a whole account. Two
 * helpers turn the callback results into plain strings for comparison. Every test calls
 * TestSupport.freshProcess and then builds a new CacheStorage.
 */
package ru.galbeto.messages.util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ru.galbeto.messages.TestSupport;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.interfaces.LoadCreditsCallback;
import ru.galbeto.messages.interfaces.LoginMultiCallback;
import ru.galbeto.messages.model.LoginMultiUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {
    private CacheStorage cache;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        cache = new CacheStorage(AppController.appContext);
    }

    /**
     * Joins the stored accounts as "email=password" pairs in callback order, trimming the trailing
     * space. The text is read right after the call, so this relies on onLoad running before
     * loadLoginMultiUsers returns.
     */
    private String accounts() {
        final StringBuilder text = new StringBuilder();
        cache.loadLoginMultiUsers(new LoginMultiCallback() {
            @Override
            public void onLoad(ArrayList<LoginMultiUser> users) {
                for (LoginMultiUser user : users) {
                    text.append(user.getEmail()).append('=').append(user.getPassword()).append(' ');
                }
            }
        });
        return text.toString().trim();
    }

    private String active() {
        // A one-element array lets the anonymous callback write the result. "none" is kept when
        // onError runs or no callback arrives.
        final String[] found = {"none"};
        cache.loadActiveEmailAndPassword(new LoadCreditsCallback() {
            @Override
            public void onSuccess(String email, String password) {
                found[0] = email + "=" + password;
            }

            @Override
            public void onError() {
            }
        });
        return found[0];
    }

    @Test
    public void savedAccountsKeepTheirPasswordsAndOneIsActive() {
        assertFalse(cache.isLoginMultiAvailable());
        cache.saveEmailPassword("Анна", "", "anna@example.org", "one");
        // A null second argument is accepted just like the empty string.
        cache.saveEmailPassword("Борис", null, "boris@example.org", "two");
        cache.saveEmailPassword("Анна", "", "anna@example.org", "three");

        assertTrue(cache.isLoginMultiAvailable());
        assertEquals("anna@example.org=three boris@example.org=two", accounts());
        assertEquals("anna@example.org=three", active());
        assertEquals("three", AppController.getPassword());
    }

    @Test
    public void logoutKeepsOrDropsThePasswordAndForgettingRemovesTheAccount() {
        cache.saveEmailPassword("Анна", "", "anna@example.org", "one");
        cache.saveEmailPassword("Борис", "", "boris@example.org", "two");

        // Boris, saved last and so active, logs out with true. No account is active afterwards,
        // though his password "two" stays stored.
        cache.logoutUser(true, "boris@example.org", "two");
        assertEquals("none", active());
        cache.logoutUser(false, "anna@example.org", "one");
        assertEquals("anna@example.org= boris@example.org=two", accounts());

        // deletePassword empties Boris's password but keeps his entry, while deleteUser removes
        // Anna's entry entirely.
        cache.deletePassword("boris@example.org");
        cache.deleteUser("anna@example.org");
        assertEquals("boris@example.org=", accounts());
    }
}
