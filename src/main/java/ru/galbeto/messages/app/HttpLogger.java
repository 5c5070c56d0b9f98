/*
 * Lazily created single instance over HttpLog, bound to the application context; httpLoad writes
 * one address per line through the inherited appendLog.
 */
package ru.galbeto.messages.app;

import ru.galbeto.messages.util.HttpLog;

/**
 * The application's HttpLog: appends each loaded address to the app's log file.
 */
public class HttpLogger extends HttpLog {
    private static HttpLogger instance;

    private HttpLogger() {
        super(AppController.appContext);
    }

    /**
     * Synchronized so that two threads calling at once can't both create an instance.
     */
    public static synchronized HttpLogger getInstance() {
        if (instance == null) {
            instance = new HttpLogger();
        }
        return instance;
    }

    public void httpLoad(String url) {
        appendLog(url + "\n");
    }
}
