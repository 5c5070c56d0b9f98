/*
 * Keeps a local SQLite cache of messages, contacts, folders, user details and saved logins, and
 * pairs it with the HTTP client so each screen gets either live server data or the cached copy.
 * Most readers ask the server first, pass the parsed list to a ResultReceiver, and then write it
 * to the database. When there is no network or the request fails, they read the tables instead,
 * usually answering with result code 2 rather than 1. Outgoing messages are stored before they are
 * sent, are updated by their unique_id once the server replies, and are marked -1 on failure so
 * sendFailedMessages can resend them one at a time. A static flag shared by all instances blocks
 * new-message polling while that resend runs.
 */
package ru.galbeto.messages.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.interfaces.LoadCreditsCallback;
import ru.galbeto.messages.interfaces.LoginMultiCallback;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.model.HttpSendMessageResponse;
import ru.galbeto.messages.model.LoginMultiUser;
import ru.galbeto.messages.model.User;

public class CacheStorage {
    /**
     * Each network method creates a new HTTP and stores it here, so this field only ever holds the
     * client of the most recent request.
     */
    private HTTP client;

    private SQLiteDatabase database;
    private Context context;

    /**
     * Static and filled through getHelper, so every instance opens its database from the same
     * helper object.
     */
    private static CacheStorageHelper cacheStorageHelper;

    /**
     * Page size for the cached-history fallbacks, passed to SQLite as the row limit when the
     * server cannot be reached.
     */
    private final Integer messagesToLoadPerTime = 25;
    /**
     * Row limit for the offline contact lists; the paged variant uses it as the count in an
     * "offset,count" limit.
     */
    private final Integer contactsToLoadPerTime = 25;

    /**
     * Static, so it is shared by every CacheStorage. It is set by sendFailedMessagesWrapper and
     * cleared only when the resend queue is empty or a resend fails. While it is true,
     * getNewMessages returns without polling.
     */
    private static Boolean sendFailedInProgress = false;

    /**
     * Bundle key used by getNewMessages; the other message readers write the same "messages" key
     * as a literal.
     */
    public static String KEY_MESSAGES = "messages";

    /**
     * Opens the writable database at construction, and every query below reuses that one handle.
     * Building an instance also replaces the shared helper reference through getHelper.
     */
    public CacheStorage(Context context) {
        cacheStorageHelper = getHelper(context);
        database = cacheStorageHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Creates the helper lazily on the first call. It is synchronized so two threads racing on the
     * first call still end up with a single helper.
     */
    public static synchronized CacheStorageHelper getHelper(Context context) {
        if (cacheStorageHelper == null) {
            cacheStorageHelper = new CacheStorageHelper(context);
        }

        return cacheStorageHelper;
    }

    /**
     * Closes the handle this instance uses. After this call, any other method on the same instance
     * would work on a closed database.
     */
    public void closeDatabase() {
        database.close();
    }

    /** Adds a message from the server's answer to the list; one without msgid is skipped. */
    private static void addServerMessage(List<ConversationMessage> messages, JSONObject obj) {
        try {
            messages.add(new ConversationMessage(obj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches only the messages newer than the local cache for one contact. contactId goes to the
     * server, and contactOid is the key stored in the local corr_id column.
     */
    public void getNewMessages(final Integer contactId, final Integer contactOid, final ResultReceiver resultReceiver) {
        // Skipped entirely while failed messages are being resent. This keeps the poll from
        // reading rows whose msgid and send_state are about to be rewritten by syncMessage.
        if (sendFailedInProgress) {
            Log.d("unseen", "sending failed messages in progress...skipping");
            return;
        }
        MyLog.d("new messages downloaded from server");
        final ArrayList<ConversationMessage> conversationMessages = new ArrayList<>();
        client = new HTTP();
        // The highest msgid cached for this contact is the cursor for the request. For example, if
        // the cache holds msgids up to 340, only messages after 340 are asked for.
        client.getNewMessages(contactId, getBiggestMsgId(contactOid), context, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONArray jsonArray = result.getJSONArray("object");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        addServerMessage(conversationMessages, obj);
                    }
                    // The receiver is optional. With null, the messages are still written to the
                    // cache, and the UI simply gets nothing.
                    if (resultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList(KEY_MESSAGES, conversationMessages);
                        resultReceiver.send(1, bundle);
                    }
                    // Passing null selects CONFLICT_IGNORE inside saveMessages, so a row already
                    // cached with the same key is kept rather than overwritten.
                    saveMessages(conversationMessages, contactOid, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors are dropped, so the receiver is not called at all when the poll fails.
            @Override
            public void onError(String result) {

            }
        });
    }

    /**
     * Loads one page of older messages before smallestMsgId, from the server or, if the request
     * fails, from the cache. The receiver always gets result code 1 in both cases.
     */
    public void getMessages(final Integer contactId, final Integer contactOid, final Long smallestMsgId, final ResultReceiver resultReceiver) {
        Log.e("unseen", "getMessages(" + smallestMsgId + ") Get history messages by Top Scroll");
        // A smallest id of 0 is the caller's signal that there is nothing older to ask for. The
        // method returns without calling the receiver.
        if (smallestMsgId.equals(0L)) {
            //we should do nothing
            Log.e("unseen", "Going to be duplicate");
            return;
        }

        final List<ConversationMessage> historyConversationMessages = new ArrayList<>();

        String[] projection = {
                "msgid",
                "data",
                "from_me",
                "timestamp",
                "seen_state",
                "send_state"
        };

        // This selection and the projection above are only used by the offline fallback in
        // onError. It restricts the fallback to already-sent rows of this contact that are older
        // than the current top message.
        String selection = "corr_id = ? " +
                "AND msgid < ? " +
                "AND send_state = 1";
        String[] selectionArgs = {contactOid.toString(), smallestMsgId.toString()};

        final Bundle bundle = new Bundle();
        if (historyConversationMessages.size() < messagesToLoadPerTime) {
            client = new HTTP();

            client.getHistoryMessages(contactId, smallestMsgId, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("object");

                        // The server array is walked from its last element to its first, so the
                        // list handed on is the reverse of the server's order.
                        for (int i = jsonArray.length() - 1; i >= 0; --i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            addServerMessage(historyConversationMessages, obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    bundle.putParcelableArrayList("messages", (ArrayList<ConversationMessage>) historyConversationMessages);
                    resultReceiver.send(1, bundle);
                    // Saved after the receiver is notified and with CONFLICT_IGNORE, so history
                    // pages never overwrite rows that are already cached.
                    saveMessages(historyConversationMessages, contactOid, SQLiteDatabase.CONFLICT_IGNORE);
                }

                @Override
                public void onError(String result) {
                    Log.d("unseen", "there");
                    // fall back to the already sent messages cached in the local database
                    final Cursor cursor = database.query(
                            "messages",                                                        // The table to query
                            projection,                                                        // The columns to return
                            selection,                                                         // The columns for the WHERE clause
                            selectionArgs,                                                     // The values for the WHERE clause
                            null,                                                     // don't group the rows
                            null,                                                      // don't filter by row groups
                            "msgid DESC",                                                      // order
                            messagesToLoadPerTime.toString()
                    );
                    Long startMsgId = smallestMsgId;
                    while (cursor.moveToNext()) {
                        ConversationMessage o = new ConversationMessage(
                                cursor.getLong(cursor.getColumnIndex("msgid")),
                                cursor.getString(cursor.getColumnIndex("data")),
                                cursor.getInt(cursor.getColumnIndex("from_me")),
                                cursor.getLong(cursor.getColumnIndex("timestamp")),
                                cursor.getInt(cursor.getColumnIndex("seen_state")),
                                cursor.getInt(cursor.getColumnIndex("send_state")),
                                null
                        );
                        // Rows are appended in the cursor's descending order. Unlike the server
                        // path, they are not reversed.
                        historyConversationMessages.add(o);
                    }
                    cursor.close();
                    bundle.putParcelableArrayList("messages", (ArrayList<ConversationMessage>) historyConversationMessages);
                    resultReceiver.send(1, bundle);
                }
            });
        } else {
            bundle.putParcelableArrayList("messages", (ArrayList<ConversationMessage>) historyConversationMessages);
            resultReceiver.send(1, bundle);
        }
    }

    // get messages from server
    // and get the unsent your own messages from database
    public void getMessages(final Integer corrId, final Integer contactOid, final ResultReceiver resultReceiver) {
        // Builds the opening view of a conversation. Own messages that failed to send (send_state
        // -1) are read from the cache first, and the latest server messages are appended after
        // them. If the server fails, the newest cached sent messages are put in front of the
        // unsent ones instead.
        final List<ConversationMessage> conversationMessages = new ArrayList<>();

        String[] projection = {
                "msgid",
                "data",
                "from_me",
                "timestamp",
                "seen_state",
                "send_state",
                "unique_id"
        };

        // get the unsent your own messages only from local database
        Cursor cursor = database.query(
                "messages",                                                        // The table to query
                projection,                                                        // The columns to return
                "corr_id=? " +
                        "AND send_state = -1 " +
                        "ORDER BY timestamp",                                      // The columns for the WHERE clause
                new String[]{contactOid.toString()},                                                     // The values for the WHERE clause
                null,                                                     // don't group the rows
                null,                                                      // don't filter by row groups
                null
        );

        // The ORDER BY clause is part of the selection string. It still works because query
        // concatenates the selection straight after WHERE, and the orderBy argument is left null.
        while (cursor.moveToNext()) {
            ConversationMessage o = new ConversationMessage(
                    cursor.getLong(cursor.getColumnIndex("msgid")),
                    cursor.getString(cursor.getColumnIndex("data")),
                    cursor.getInt(cursor.getColumnIndex("from_me")),
                    cursor.getLong(cursor.getColumnIndex("timestamp")),
                    cursor.getInt(cursor.getColumnIndex("seen_state")),
                    cursor.getInt(cursor.getColumnIndex("send_state")),
                    cursor.getString(cursor.getColumnIndex("unique_id"))
            );

            conversationMessages.add(o);
        }
        cursor.close();

        final Bundle bundle = new Bundle();

        getBiggestMsgId(contactOid);

        client = new HTTP();

        // corrId identifies the conversation on the server, while contactOid keys the local rows.
        // The null argument means the request is not bounded by a message id.
        client.getMessages(corrId, null, context, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    JSONArray jsonArray = result.getJSONArray("object");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        addServerMessage(conversationMessages, obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list now holds the unsent local messages first, followed by the server
                // messages in the order they arrived.
                bundle.putParcelableArrayList("messages", (ArrayList<ConversationMessage>) conversationMessages);
                resultReceiver.send(1, bundle);
                // CONFLICT_REPLACE lets fresh server data overwrite cached rows that have the same
                // key, unlike the history and polling paths, which ignore conflicts.
                saveMessages(conversationMessages, contactOid, SQLiteDatabase.CONFLICT_REPLACE);
            }

            @Override
            public void onError(String result) {
                // fall back to the already sent messages cached in the local database
                String sql = "corr_id=? " +
                        "AND send_state = 1 " +
                        "ORDER BY msgid DESC " +
                        "LIMIT " + messagesToLoadPerTime;
                // The ORDER BY and LIMIT are embedded in the selection, like the query above, so
                // this returns the 25 highest-msgid sent rows of this contact.
                final Cursor cursor = database.query(
                        "messages",                                                        // The table to query
                        projection,                                                        // The columns to return
                        sql,                                                         // The columns for the WHERE clause
                        new String[]{contactOid.toString()},                                                     // The values for the WHERE clause
                        null,                                                     // don't group the rows
                        null,                                                      // don't filter by row groups
                        null
                );
                while (cursor.moveToNext()) {
                    ConversationMessage o = new ConversationMessage(
                            cursor.getLong(cursor.getColumnIndex("msgid")),
                            cursor.getString(cursor.getColumnIndex("data")),
                            cursor.getInt(cursor.getColumnIndex("from_me")),
                            cursor.getLong(cursor.getColumnIndex("timestamp")),
                            cursor.getInt(cursor.getColumnIndex("seen_state")),
                            cursor.getInt(cursor.getColumnIndex("send_state")),
                            cursor.getString(cursor.getColumnIndex("unique_id"))
                    );
                    // Each row is inserted at index 0 while the cursor runs in descending msgid
                    // order. Rows 30, 29, 28 therefore become [28, 29, 30, unsent...], which is
                    // ascending order in front of the unsent messages.
                    conversationMessages.add(0, o);
                }

                bundle.putParcelableArrayList("messages", (ArrayList<ConversationMessage>) conversationMessages);
                // Result code 2 tells the receiver that this list came from the cache rather than
                // the server.
                resultReceiver.send(2, bundle);

                cursor.close();
            }
        });
    }

    /**
     * Writes a batch of messages for one conversation inside a single transaction. The conflict
     * algorithm decides whether a row with an existing key is kept (IGNORE) or overwritten
     * (REPLACE).
     */
    public void saveMessages(final List<ConversationMessage> conversationMessages,
                             final Integer corrId, Integer conflictAlgorithm) {
        // Null means CONFLICT_IGNORE, which is how getNewMessages calls it.
        if (conflictAlgorithm == null) {
            conflictAlgorithm = SQLiteDatabase.CONFLICT_IGNORE;
        }
        // An empty or null list returns before any transaction is opened.
        if (conversationMessages == null || conversationMessages.size() == 0) {
            return;
        }
        // One transaction per batch makes the inserts commit together. setTransactionSuccessful
        // must run before endTransaction, or endTransaction rolls the batch back.
        database.beginTransaction();

        for (int i = 0; i < conversationMessages.size(); i++) {
            ConversationMessage conversationMessage = conversationMessages.get(i);
            ContentValues values = new ContentValues();
            values.put("corr_id", corrId);
            values.put("msgid", conversationMessage.getMsgId());
            values.put("seen_state", conversationMessage.getSeen());
            values.put("send_state", conversationMessage.getSend());
            values.put("timestamp", conversationMessage.getTime());
            values.put("data", conversationMessage.getBody());
            values.put("from_me", conversationMessage.getFromMe());
            values.put("unique_id", conversationMessage.getUniqueId());
            database.insertWithOnConflict("messages", null, values, conflictAlgorithm);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Stores one outgoing message before the server has given it an id.
     */
    public void saveOwnMessage(final ConversationMessage conversationMessage,
                               final Integer corrId) {
        if (conversationMessage == null) {
            return;
        }
        // the message hasn't been posted at the server
        if (conversationMessage.getMsgId().equals(ConversationMessage.MSGID_IS_NOT_SET)) {
            // Unsent messages get a temporary id one below the smallest msgid in the whole table,
            // not just this conversation. For example, if the smallest stored id is -3, the new
            // row gets -4. syncMessage later replaces it with the server's msgid.
            conversationMessage.setMsgId(getSmallestMsgId() - 1L);
        }

        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("corr_id", corrId);
        values.put("msgid", conversationMessage.getMsgId());
        values.put("seen_state", conversationMessage.getSeen());
        values.put("send_state", conversationMessage.getSend());
        values.put("timestamp", conversationMessage.getTime());
        values.put("data", conversationMessage.getBody());
        values.put("from_me", conversationMessage.getFromMe());
        values.put("unique_id", conversationMessage.getUniqueId());
        // CONFLICT_IGNORE means that storing the same message twice keeps the first row.
        database.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Marks a conversation as read up to maxMsgId, both for listeners and in the cache. A null in
     * either argument does nothing.
     */
    public void syncMessagesReadStatus(final Integer corrId, final Long maxMsgId) {
        if (corrId == null || maxMsgId == null) {
            return;
        }
        // The local broadcast goes out before the table is updated, so listeners are told even if
        // the UPDATE then fails.
        Intent i = new Intent("sync_messages_read_status");
        i.putExtra("id", corrId);
        i.putExtra("msgId", maxMsgId);
        LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(i);

        // Only unseen rows at or below the bound change. With maxMsgId 50, rows 48 and 50 become
        // seen_state 1, and row 51 stays 0.
        String sql = "UPDATE messages "
                + "SET seen_state = 1 "
                + "WHERE seen_state = 0 "
                + "AND corr_id = " + corrId + " "
                + "AND msgid <= " + maxMsgId;
        Log.d("unseen", "sql: " + sql);
        database.execSQL(sql);
        Log.d("unseen", "sync broadcast sEnd: " + corrId.toString());
    }

    /**
     * Replaces the draft of a conversation. The delete followed by the insert leaves one draft row
     * per corr_id among rows written here.
     */
    public void saveMessageDraft(final String draftText,
                                 final Integer corrId) {
        // first delete the old data
        String sql = "DELETE FROM messages_drafts" +
                " WHERE corr_id" +
                " = " + corrId;
        database.execSQL(sql);
        ContentValues values = new ContentValues();
        values.put("corr_id", corrId);
        values.put("data", draftText);
        database.insert("messages_drafts", null, values);
    }

    /**
     * Loads the folder list from the server when the network is available, otherwise from the
     * folders table. Both paths answer with result code 1.
     */
    public void getFolders(final ResultReceiver resultReceiver) {
        final List<Folder> folders = new ArrayList<>();
        final Bundle bundle = new Bundle();
        // Only the network check chooses the source. A server error on the online path is dropped,
        // and there is no fall back to the cache.
        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getFolders(new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("object");

                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Folder folder = new Folder(obj);

                            folders.add(folder);
                        }
                        bundle.putParcelableArrayList("folders", (ArrayList<Folder>) folders);
                        resultReceiver.send(1, bundle);
                        // The receiver is notified first, and the folders are then written in the
                        // background by saveFolders.
                        saveFolders(folders);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String response) {

                }
            });
        } else {
            final Cursor cursor;
            String[] projection = {
                    "id",
                    "name",
                    "contacts_count",
                    "msgs_count",
                    "new_msgs_count",
            };

            cursor = database.query(
                    "folders",                                                         // The table to query
                    projection,                                                        // The columns to return
                    null,                                                         // The columns for the WHERE clause
                    null,                                                     // The values for the WHERE clause
                    null,                                                     // don't group the rows
                    null,                                                      // don't filter by row groups
                    "abs(id)"
            );

            while (cursor.moveToNext()) {
                Log.d("unseen", "folder id:" + cursor.getInt(cursor.getColumnIndex("id")));
                folders.add(new Folder(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("contacts_count")),
                        cursor.getInt(cursor.getColumnIndex("msgs_count")),
                        cursor.getInt(cursor.getColumnIndex("new_msgs_count"))
                ));
            }
            bundle.putParcelableArrayList("folders", (ArrayList<Folder>) folders);
            resultReceiver.send(1, bundle);
            cursor.close();
        }
    }

    /**
     * Writes the folders on a background thread through AsyncTask.execute, which uses AsyncTask's
     * default serial executor. The database handle is therefore shared with whichever thread calls
     * the other methods.
     */
    public void saveFolders(final List<Folder> folders) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The empty check runs inside the background task, so callers always return at
                // once.
                if (folders == null || folders.size() == 0) {
                    return;
                }
                database.beginTransaction();

                for (int i = 0; i < folders.size(); i++) {
                    Folder folder = folders.get(i);

                    ContentValues values = new ContentValues();
                    values.put("id", folder.getId());
                    values.put("name", folder.getFolderName());
                    values.put("contacts_count", folder.getContactsCount());
                    values.put("msgs_count", folder.getMsgsCount());
                    values.put("new_msgs_count", folder.getUnreadMessages());
                    // CONFLICT_REPLACE overwrites a stored folder that conflicts with an incoming
                    // one, so the counts always reflect the last server answer.
                    database.insertWithOnConflict("folders", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        });
    }

    /**
     * Loads the first page of contacts in a folder. Online it requests offset 0 and answers with
     * code 1. Offline it reads the 25 most recent cached contacts and answers with code 2.
     */
    public void getContacts(final Integer folderId, final ResultReceiver resultReceiver) {
        final List<Contact> contacts = new ArrayList<>();
        final Bundle bundle = new Bundle();
        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getContacts(folderId, 0, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("object");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Contact contact = new Contact(obj);
                            contacts.add(contact);
                        }
                        bundle.putParcelableArrayList("contacts", (ArrayList<Contact>) contacts);
                        resultReceiver.send(1, bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This call sits outside the try block, so it also runs after a JSON error and
                    // saves whatever contacts were parsed before the failure.
                    saveContacts(folderId, contacts);
                }

                @Override
                public void onError(String response) {

                }
            });
        } else {
            final Cursor cursor;
            String[] projection = {
                    "oid",
                    "id",
                    "folder_id",
                    "messages_unread",
                    "last_sync",
                    "name",
                    "place",
                    "last_online",
                    "thumbnail_url",
                    "time",
                    "channel"
            };

            String selection = "folder_id=?";
            String[] selectionArgs = {folderId.toString()};

            // The offline page is ordered by time, newest first, and capped at
            // contactsToLoadPerTime rows.
            cursor = database.query(
                    "contacts",                                                       // The table to query
                    projection,                                                       // The columns to return
                    selection,                                                        // The columns for the WHERE clause
                    selectionArgs,                                                     // The values for the WHERE clause
                    null,                                                     // don't group the rows
                    null,                                                      // don't filter by row groups
                    "time DESC",
                    contactsToLoadPerTime.toString()
            );

            while (cursor.moveToNext()) {
                Contact contact = new Contact(cursor);
                contacts.add(contact);
            }
            cursor.close();
            bundle.putParcelableArrayList("contacts", (ArrayList<Contact>) contacts);
            resultReceiver.send(2, bundle);
        }
    }

    /**
     * Loads a further page of a folder's contacts for bottom scrolling, starting at offset. Unlike
     * the first-page method, it reports code 1 for both server and cached results and saves only
     * after a successful parse.
     */
    public void getContacts(final Integer folderId, final Integer offset, final ResultReceiver resultReceiver) {
        Log.d("unseen", "getContacts() bottom scroll");// Bottom Scroll
        final List<Contact> contacts = new ArrayList<>();
        final Bundle bundle = new Bundle();

        if (AppController.isNetworkAvailable()) {
            client = new HTTP();
            client.getContacts(folderId, offset, context, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray jsonArray = result.getJSONArray("object");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Contact contact = new Contact(obj);
                            contacts.add(contact);
                        }
                        Log.d("unseen", "calling: " + contacts.size());
                        bundle.putParcelableArrayList("contacts", (ArrayList<Contact>) contacts);
                        resultReceiver.send(1, bundle);
                        Log.d("unseen", "calling: " + contacts.size());
                        saveContacts(folderId, contacts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String response) {

                }
            });
        } else {
            final Cursor cursor;
            String[] projection = {
                    "oid",
                    "id",
                    "folder_id",
                    "messages_unread",
                    "last_sync",
                    "name",
                    "place",
                    "last_online",
                    "thumbnail_url",
                    "time",
                    "channel"
            };

            String selection = "folder_id=?";
            String[] selectionArgs = {folderId.toString()};

            cursor = database.query(
                    "contacts",                                                       // The table to query
                    projection,                                                       // The columns to return
                    selection,                                                        // The columns for the WHERE clause
                    selectionArgs,                                                     // The values for the WHERE clause
                    null,                                                     // don't group the rows
                    null,                                                      // don't filter by row groups
                    "time DESC",
                    offset + "," + contactsToLoadPerTime
            );
            int counter = 0;
            while (cursor.moveToNext()) {
                Contact contact = new Contact(cursor);
                contacts.add(contact);
                ++counter;
                Log.d("unseen", "adding..." + counter);
            }
            cursor.close();
            bundle.putParcelableArrayList("contacts", (ArrayList<Contact>) contacts);
            resultReceiver.send(1, bundle);
        }
    }

    /**
     * Deletes every cached contact of one folder. Rows in other folders are untouched.
     */
    public void clearContactsDB(final Integer folderId) {
        String sql = "DELETE FROM contacts " +
                "WHERE folder_id = " + folderId;
        database.execSQL(sql);
    }

    /**
     * Moves contacts to another folder: the cache is updated first, then the server is told. A
     * null folder or a null or empty list does nothing.
     */
    public void moveContacts(final Integer targetFolderId, final ArrayList<Integer> selectedOids) {
        if (targetFolderId == null || selectedOids == null || selectedOids.size() == 0) {
            return;
        }
        Integer selectedOidsSize = selectedOids.size();// so we don't have to get it for every loop iteration
        for (int i = 0; i < selectedOidsSize; ++i) {
            Integer oid = selectedOids.get(i);
            // Each value in selectedOids is matched against the id column of contacts, not the oid
            // column.
            String sql = "UPDATE contacts " +
                    "SET folder_id = " + targetFolderId + " " +
                    "WHERE id = " + oid;
            Log.d("unseen", "sql: " + sql);
            database.execSQL(sql);
        }
        Log.d("unseen", "selectedOids array: " + selectedOids.toString());
        HTTP http = new HTTP();
        // The server's answer is only logged. The local move is not undone if the request fails.
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        http.moveContacts(targetFolderId, selectedOids, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d("unseen", "moveContacts() on onReceiveResult() done");
            }
        });
    }

    /**
     * Upserts contacts on a background thread in one transaction, overwriting conflicting rows.
     * There is no empty-list check, so an empty list just opens and commits an empty transaction.
     */
    public void saveContacts(final Integer folderId, final List<Contact> contacts) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                database.beginTransaction();

                for (int i = 0; i < contacts.size(); i++) {
                    Contact contact = contacts.get(i);

                    ContentValues values = new ContentValues();
                    values.put("oid", contact.getOid());
                    values.put("id", contact.getId());
                    values.put("folder_id", contact.getFolderId());
                    values.put("messages_unread", contact.getUnreadMessages());
                    values.put("last_sync", contact.getLastSync());
                    values.put("name", contact.getContactName());
                    values.put("place", contact.getPlaceDescription());
                    values.put("last_online", contact.getLastOnline());
                    values.put("thumbnail_url", contact.getThumbnailUrl());
                    values.put("time", contact.getTime());
                    values.put("channel", contact.getChannel());
                    database.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        });
    }

    /**
     * Sends a new message. It first stores and shows the message locally with a fresh UUID as
     * unique_id, then posts it with retries. The stored row is later updated through that UUID,
     * either by syncMessage on a reply or by the -1 mark on failure.
     */
    public void sendMessage(final String message, final Integer corrId, final Long replyTo, final ResultReceiver receiver) {
        // The timestamp is kept in seconds, matching the second-based values that syncMessage
        // writes from the server.
        final Long timestamp = System.currentTimeMillis() / 1000;
        final String uniqueId = UUID.randomUUID().toString();

        // The arguments are: no server id yet, the text, from_me 1, the timestamp, seen_state 0,
        // send_state 0, and the UUID that ties the later server reply to this row.
        final ConversationMessage conversationMessage = new ConversationMessage(
                ConversationMessage.MSGID_IS_NOT_SET,
                message,
                1,
                timestamp,
                0,
                0,
                uniqueId
        );

        // Saving happens before the network call, so the message is in the cache even if the app
        // stops mid-send. saveOwnMessage also assigns its temporary negative msgid here.
        saveOwnMessage(conversationMessage, corrId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("message", conversationMessage);

        // The receiver gets the pending message at once, with code 1 under "message", before any
        // network result is known.
        receiver.send(1, bundle);

        HTTP client = new HTTP();
        Log.d("unseen", "going to send message via HTTP...");
        client.sendMessageWithRetry(HTTP.SEND_MESSAGE_RETRY_START_NUM, message, corrId, replyTo, uniqueId, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject result) {
                syncMessage(uniqueId, result);
            }

            @Override
            public void onError(String result) {
                // Marking send_state -1 is what makes the row appear among the unsent messages in
                // getMessages and get picked up by sendFailedMessages.
                String sql = "UPDATE messages " +
                        "SET send_state = -1 " +
                        "WHERE unique_id = " + "'" + uniqueId + "'";
                Log.d("unseen", "result: " + result);
                Log.d("unseen", "msg text: " + message + " wasn't sent");
                database.execSQL(sql);
            }
        });
    }

    /**
     * Entry point for resending failed messages. The static flag makes concurrent or repeated
     * calls return while a resend chain is running.
     */
    public void sendFailedMessagesWrapper() {
        if (sendFailedInProgress) {
            return;
        }

        sendFailedInProgress = true;

        sendFailedMessages();
    }

    /**
     * Resends failed messages one at a time, oldest first. Each success schedules the next attempt
     * one second later through a Handler, and the chain ends when no row with send_state -1
     * remains or a send fails. Either ending clears sendFailedInProgress.
     */
    public void sendFailedMessages() {
        String query = "SELECT COUNT(*) FROM messages" +
                " WHERE send_state = -1";
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();

        int count = cursor.getInt(0);

        cursor.close();

        List<ConversationMessage> messagesList = new ArrayList<>();

        String[] columns = {
                "data",
                "unique_id",
                "corr_id"
        };

        // Only the single oldest failed row is fetched. After a successful send, syncMessage
        // changes its send_state, so the next query moves on to the following row.
        cursor = database.query(
                "messages",                                                     // The table to query
                columns,                                                        // The columns to return
                "send_state = -1",
                null,                                                     // The values for the WHERE clause
                null,                                                     // don't group the rows
                null,                                                     // don't filter by row groups
                "timestamp ASC",
                "1"
        );

        if (cursor.moveToFirst()) {
            final String message = cursor.getString(cursor.getColumnIndex("data"));
            final String uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
            final Integer corrId = cursor.getInt(cursor.getColumnIndex("corr_id"));

            cursor.close();

            HTTP client = new HTTP();
            // Resent messages never carry a reply target, because replyTo is not stored in the
            // messages table.
            client.sendMessageWithRetry(HTTP.SEND_MESSAGE_RETRY_START_NUM, message, corrId, null, uniqueId, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    syncMessage(uniqueId, result);

                    Handler handler = new Handler();
                    // The Handler uses the Looper of the thread that runs onSuccess. The 1000 ms
                    // delay spaces the resends out.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendFailedMessages();
                        }
                    }, 1000);

                }

                @Override
                public void onError(String result) {
                    // A failure stops the chain with the row still marked -1, so it is first in
                    // line on the next wrapper call.
                    sendFailedInProgress = false;
                }
            });
        } else {
            cursor.close();
            // No failed rows are left, so the chain ends here and polling in getNewMessages is
            // allowed again.
            sendFailedInProgress = false;
        }
    }

    /**
     * Applies the server's reply to a sent message, finding the row by its unique_id. A null id or
     * a reply that HttpSendMessageResponse does not consider valid changes nothing and sends no
     * broadcast.
     */
    private void syncMessage(final String uniqueId, final JSONObject json) {
        if (uniqueId == null) {
            return;
        }
        Log.d("unseen", "syncing... " + uniqueId);
        HttpSendMessageResponse response = new HttpSendMessageResponse(json);

        if (response.valid()) {
            Log.d("unseen", "VALID");
            try {
                String sql = "";
                if (response.getState().equals(HttpSendMessageResponse.SEND_STATE_DONE)) {
                    // On success, the temporary negative msgid is replaced by the server's msgid,
                    // and the send state and timestamp are updated too.
                    sql = "UPDATE messages"
                            + " SET send_state = " + response.getState()
                            + ", msgid = " + response.getMsgId()
                            + ", timestamp = " + response.getTimestamp()
                            + " WHERE unique_id = " + "'" + uniqueId + "'";
                } else if (response.getState().equals(HttpSendMessageResponse.SEND_STATE_PERMANENT_FAILURE)) {
                    // On a permanent failure, only the state and timestamp change, and the row
                    // keeps its temporary msgid.
                    sql = "UPDATE messages"
                            + " SET send_state = " + response.getState()
                            + ", timestamp = " + response.getTimestamp()
                            + " WHERE unique_id = " + "'" + uniqueId + "'";
                }
                database.execSQL(sql);
                Log.d("unseen", "syncing... " + uniqueId + " done");
                // Listeners learn the new state through the local broadcast, keyed by the same
                // unique_id the UI received from sendMessage.
                Intent i = new Intent("sync_messages_send_status");
                i.putExtra("uniqueId", uniqueId);
                i.putExtra("state", response.getState());
                LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(i);
            } catch (SQLiteConstraintException e) {
                Log.e("unseen", "bad the same id... " + uniqueId);
            }
        }
    }

    /**
     * Fetches one contact's profile from the server and hands it to the receiver with code 1.
     * Nothing is cached, and failures are only logged, so the receiver may never be called.
     */
    public void getContactInfo(final Integer contactOid, final ResultReceiver resultReceiver) {
        Log.d("unseen2", "getContactInfo()");
        final Bundle bundle = new Bundle();
        Intent i = new Intent("update_corr_info");
        bundle.putInt("contactOid", contactOid);
        i.putExtra("contactOid", contactOid);

        HTTP http = new HTTP();
        http.getContactInfo(contactOid, AppController.appContext, new CallbackJSON() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject jsonObject = response.getJSONObject("object");
                    String name = jsonObject.getString("name");
                    String thumbnail_url = jsonObject.getString("thumbnail_url");
                    String last_online = null;
                    // A JSON null comes back from getString as the text "null". In that case
                    // last_online stays null and the key is left out of the bundle.
                    if (!jsonObject.getString("last_online").equals("null")) {
                        last_online = jsonObject.getString("last_online");
                    }
                    String channel = jsonObject.getString("channel");
                    // Folder 1 is used when the response has no folder_id.
                    Integer folderId = 1;
                    if (jsonObject.has("folder_id")) {
                        folderId = jsonObject.getInt("folder_id");
                    }

                    bundle.putString("name", name);
                    bundle.putString("thumbnail_url", thumbnail_url);
                    bundle.putString("channel", channel);
                    if (last_online != null) {
                        bundle.putString("last_online", last_online);
                    }
                    bundle.putInt("folder_id", folderId);

                    resultReceiver.send(1, bundle);
                } catch (JSONException e) {
                    Log.e("unseen2", "failed getContactInfo() " + e.toString());
                }
            }

            @Override
            public void onError(String response) {
                Log.e("unseen2", "failed getContactInfo() " + response);
            }
        });
    }

    /**
     * Gets the current user's profile. Online it replaces the cached user_ keys, answers with code
     * 1 and stores the user in AppController. Offline it rebuilds the user from key_values and
     * answers with code 2. Server errors are dropped.
     */
    public void getUserInfo(final ResultReceiver resultReceiver) {
        final User user = new User();
        final Bundle bundle = new Bundle();
        if (AppController.isNetworkAvailable()) {
            HTTP client = new HTTP();
            client.getUserInfo(AppController.appContext, new CallbackJSON() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject jsonObject = result.getJSONObject("object");

                        User user = new User(jsonObject);

                        // The cache is rewritten before the receiver is called, so a reader
                        // reacting to code 1 already finds the new values stored.
                        saveUserInfo(user);

                        bundle.putParcelable("user", user);
                        resultReceiver.send(1, bundle);

                        AppController.saveUser(user);
                    } catch (JSONException e) {
                        Log.d("unseen", "failed user info()");
                    }
                }

                @Override
                public void onError(String result) {

                }
            });
        } else {
            final Cursor cursor;
            String[] projection = {
                    "keyword",
                    "value",
            };

            // In LIKE, the underscore matches any single character. The pattern therefore matches
            // every keyword that starts with "user" and has at least one more character.
            String selection = "keyword LIKE ?";
            String[] selectionArgs = {"user_%"};

            Map<String, String> map = new HashMap<>();

            cursor = database.query(
                    "key_values",                                               // The table to query
                    projection,                                                 // The columns to return
                    selection,                                                  // The columns for the WHERE clause
                    selectionArgs,                                              // The values for the WHERE clause
                    null,                                   // don't group the rows
                    null,                                    // don't filter by row groups
                    null
            );

            while (cursor.moveToNext()) {
                map.put(
                        cursor.getString(cursor.getColumnIndex("keyword")),
                        cursor.getString(cursor.getColumnIndex("value"))
                );
            }

            cursor.close();

            // With no cached user keys, the receiver is not called at all.
            if (map.size() > 0) {
                user.fill(map);
                bundle.putParcelable("user", user);
                resultReceiver.send(2, bundle);
            }
        }
    }

    /**
     * Replaces all cached user keys with the entries of user.getKeyValueHash(). The delete runs
     * outside the insert transaction, so a failure between the two leaves no user keys stored.
     */
    public void saveUserInfo(final User user) {
        String sql = "DELETE FROM key_values" +
                " WHERE keyword" +
                " LIKE 'user_%'";
        database.execSQL(sql);
        database.beginTransaction();
        for (Map.Entry<String, String> mapEntry : user.getKeyValueHash().entrySet()) {
            ContentValues values = new ContentValues();
            values.put("keyword", mapEntry.getKey());
            values.put("value", mapEntry.getValue());
            database.insert("key_values", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Sets the unread counter of one cached contact to 0. A null oid does nothing.
     */
    public void clearNewMessages(final Integer contactOid) {
        if (contactOid == null) {
            return;
        }

        String sql = "UPDATE contacts"
                + " SET messages_unread = 0"
                + " WHERE oid = " + contactOid;
        database.execSQL(sql);
    }

    /**
     * Wipes the cached conversation data and saved logins. It keeps the folders table and the
     * user_email key, which the key_values delete excludes.
     */
    public void clearDB() {
        String sql = "DELETE FROM messages_drafts";
        database.execSQL(sql);
        sql = "DELETE FROM messages";
        database.execSQL(sql);
        sql = "DELETE FROM contacts";
        database.execSQL(sql);
        sql = "DELETE FROM key_values"
                + " WHERE keyword != 'user_email'";
        database.execSQL(sql);
        sql = "DELETE FROM userAuthCredits";
        database.execSQL(sql);
    }

    /**
     * Returns the stored draft for a conversation, or an empty string when the oid is null or no
     * draft row exists. If there are several rows, only the first row returned is read.
     */
    public String loadMessageDraft(final Integer contactOid) {
        if (contactOid == null) {
            return "";
        }

        String messageDraft = "";

        String sql = "SELECT data FROM messages_drafts"
                + " WHERE corr_id = " + contactOid;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            messageDraft = cursor.getString(0);
        }
        cursor.close();

        return messageDraft;
    }

    /**
     * Answers true as soon as any saved login row exists, whatever its active flag.
     */
    public Boolean isLoginMultiAvailable() {
        int count = 0;
        String sql = "SELECT COUNT(*) as cntr FROM userAuthCredits";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count > 0;
    }

    /**
     * Records a login in AppController and in userAuthCredits. It deactivates every saved login,
     * then updates the rows for this email or inserts a new one, so afterwards only rows with this
     * email have active = 1.
     */
    public void saveEmailPassword(final String name,
                                  final String thumbnail,
                                  final String email,
                                  final String password) {
        AppController.setEmail(email);
        AppController.setPassword(password);

        String sql = "UPDATE userAuthCredits"
                + " SET active = 0";
        database.execSQL(sql);
        Boolean exists = false;
        sql = "SELECT 1 as cntr FROM userAuthCredits"
                + " WHERE email = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(email)});
        if (cursor.moveToFirst()) {
            exists = true;
        }
        cursor.close();

        // An existing email keeps its row and gets a new name, thumbnail and password, and is
        // active again. The email column itself is left as it is.
        if (exists) {
            ContentValues values = new ContentValues();
            values.put("active", 1);
            values.put("name", name);
            values.put("thumbnail", thumbnail);
            values.put("password", password);

            String selection = "email = ?";
            String[] selectionArgs = {email};

            database.update(
                    "userAuthCredits",
                    values,
                    selection,
                    selectionArgs
            );
        } else {
            ContentValues values = new ContentValues();
            values.put("active", 1);
            values.put("name", name);
            values.put("thumbnail", thumbnail);
            values.put("email", email);
            values.put("password", password);
            database.insert("userAuthCredits", null, values);
        }
    }

    /**
     * Deactivates the login for an email, either keeping the given password or blanking it. A null
     * email does nothing. Values are passed as bind arguments rather than spliced into the SQL.
     */
    public void logoutUser(final Boolean keepPassword,
                           final String email,
                           final String password) {
        if (email == null) {
            return;
        }

        String sql;
        Object[] bindArgs;
        if (keepPassword) {
            sql = "UPDATE userAuthCredits"
                    + " SET active = 0, "
                    + "password = ?"
                    + " WHERE email = ?";
            bindArgs = new Object[]{String.valueOf(password), email};
        } else {
            sql = "UPDATE userAuthCredits"
                    + " SET active = 0, "
                    + "password = ''"
                    + " WHERE email = ?";
            bindArgs = new Object[]{email};
        }

        Log.d("unseen", "SQL: " + sql);
        database.execSQL(sql, bindArgs);
    }

    /**
     * Blanks the stored password for an email and leaves the row and its active flag as they are.
     * A null email does nothing.
     */
    public void deletePassword(final String email) {
        if (email == null) {
            return;
        }

        String sql = "UPDATE userAuthCredits"
                + " SET password = ''"
                + " WHERE email = ?";

        database.execSQL(sql, new Object[]{email});
    }

    /**
     * Removes the saved login for an email entirely. A null email does nothing.
     */
    public void deleteUser(final String email) {
        if (email == null) {
            return;
        }

        String sql = "DELETE FROM userAuthCredits"
                + " WHERE email = ?";

        database.execSQL(sql, new Object[]{email});
    }

    /**
     * Reads the first row with active = 1 and calls onSuccess with its email and password, or
     * onError when none is active. The callback runs synchronously on the calling thread.
     */
    public void loadActiveEmailAndPassword(final LoadCreditsCallback callback) {
        String[] projection = {
                "email",
                "password",
        };

        String selection = "active = 1";

        Cursor cursor = database.query(
                "userAuthCredits",                                          // The table to query
                projection,                                                 // The columns to return
                selection,                                                  // The columns for the WHERE clause
                null,                                              // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                    // don't filter by row groups
                null,
                "1"
        );

        if (cursor.moveToFirst()) {
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            cursor.close();

            callback.onSuccess(email, password);
        } else {
            callback.onError();
        }

        cursor.close();
    }

    /**
     * Collects every saved login in the table's natural order and passes the list to the callback
     * synchronously. An empty table produces an empty list, not an error.
     */
    public void loadLoginMultiUsers(final LoginMultiCallback callback) {
        final ArrayList<LoginMultiUser> list = new ArrayList<>();

        String[] projection = {
                "email",
                "password",
                "name",
                "thumbnail",
        };

        final Cursor cursor = database.query(
                "userAuthCredits",                                          // The table to query
                projection,                                                 // The columns to return
                null,                                                  // The columns for the WHERE clause
                null,                                              // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                    // don't filter by row groups
                null
        );

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
            list.add(new LoginMultiUser(thumbnail, name, email, password));
        }

        callback.onLoad(list);

        cursor.close();
    }

    /**
     * Returns the largest cached msgid for one conversation. A null corrId returns 0, which
     * getNewMessages then sends as the starting point.
     */
    private Long getBiggestMsgId(final Integer corrId) {
        Long biggestMsgId = 0L;

        if (corrId != null) {
            String sql = "SELECT MAX(msgid) FROM messages" +
                    " WHERE corr_id = " + corrId;
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                biggestMsgId = cursor.getLong(0);
            }
            cursor.close();
        }

        Log.d("unseen", "biggestMsgId:" + biggestMsgId);
        return biggestMsgId;
    }

    /**
     * Looks at the whole messages table, not one conversation. Temporary ids for unsent messages
     * therefore keep decreasing across all contacts, for example -1, -2, -3 for three unsent
     * messages sent to different people.
     */
    private Long getSmallestMsgId() {
        Long smallestMsgId = 0L;

        String query = "SELECT MIN(msgid) FROM messages";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            smallestMsgId = cursor.getLong(0);
        }
        cursor.close();

        return smallestMsgId;
    }

    private Long actualAmountOfSentMessages(final List<ConversationMessage> sentFromList) {
        Long actualAmountOfSentMessages = 0L;

        for (int i = 0; i < sentFromList.size(); ++i) {
            if (sentFromList.get(i).getSend().equals(HttpSendMessageResponse.SEND_STATE_DONE)) {
                ++actualAmountOfSentMessages;
            }
        }

        return 0L;
    }
}
