/*
 * Checks that AppController's setters for email, password and the two switches end up in the
 * "settings" shared preferences file on disk. It calls them, waits for queued writes, then reads
 * that XML file back as raw text.
 */
package ru.galbeto.messages.app;

import android.app.QueuedWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void credentialsAndSwitchesAreWrittenForTheNextStart() throws Exception {
        AppController.setEmail("anna@example.org");
        AppController.setPassword("secret");
        AppController.setSound(false);
        AppController.setNeedToCheckVersion(false);
        // Blocks until work queued for asynchronous SharedPreferences writes has finished, so the
        // file read below already holds the new values and not stale ones.
        QueuedWork.waitToFinish();

        String kept = new String(Files.readAllBytes(new File(AppController.appContext.getDataDir(),
                "shared_prefs/settings.xml").toPath()), StandardCharsets.UTF_8);
        // In the preferences XML, strings appear as element text and booleans as value attributes,
        // hence the two match styles. The whole file is the failure message, so a miss shows what
        // was written.
        assertTrue(kept, kept.contains(">anna@example.org<") && kept.contains(">secret<")
                && kept.contains("name=\"sound\" value=\"false\"")
                && kept.contains("name=\"needToCheckVersion\" value=\"false\""));
    }
}
