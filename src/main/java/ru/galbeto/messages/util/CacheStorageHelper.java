/*
 * Defines and opens the app's local SQLite cache of messages, drafts, contacts, key-value pairs,
 * folders and stored user credentials. SQLiteOpenHelper runs onCreate on the first open and
 * onUpgrade when the stored version is lower than dbVersionNumber. Callers reach the writable
 * handle through getDatabase.
 */
package ru.galbeto.messages.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheStorageHelper extends SQLiteOpenHelper
{
  private static volatile CacheStorageHelper instance;
  private static final String databaseName = "cacheStorage";
  /**
   * Raising this number makes the next open run onUpgrade, which wipes the cache tables and
   * rebuilds them empty.
   */
  private static final int dbVersionNumber = 34;

  private SQLiteDatabase database;

  public CacheStorageHelper(Context context)
  {
    super(context, databaseName, null, dbVersionNumber);
  }

  /**
   * Used by both onCreate and onUpgrade, so a fresh install and an upgrade end with the same
   * schema; UNIQUE(msgid) makes a second insert with an existing msgid conflict instead of adding
   * a row.
   */
  private void createTables(SQLiteDatabase database)
  {
    // кэш сообщений
    database.execSQL("CREATE TABLE messages ("

      + "id INTEGER PRIMARY KEY, "
      + "msgid INTEGER, "
      + "corr_id INTEGER, "
      + "seen_state INTEGER, "
      + "send_state INTEGER, "
      + "from_me INTEGER, "
      + "timestamp INTEGER, "
      + "unique_id TEXT, "
      + "data TEXT, "
      + "UNIQUE(msgid))");

    // кэш пока не отправленных черновиков сообщений
    database.execSQL("CREATE TABLE messages_drafts (mid INTEGER PRIMARY KEY, corr_id INTEGER, "
      + "timestamp INTEGER, data TEXT)");

    // контакты
    database.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY, oid INTEGER, "
      + "folder_id INTEGER, messages_unread INTEGER, "
      + "last_sync INTEGER, name TEXT, place TEXT, "
      + "last_online TEXT, thumbnail_url TEXT, "
      + "channel TEXT, time INTEGER )");

    database.execSQL("CREATE TABLE key_values (keyword TEXT PRIMARY KEY, value TEXT )");

    // Here id is only UNIQUE, not a primary key, so a repeated folder id conflicts on insert.
    database.execSQL("CREATE TABLE folders (id INTEGER, name TEXT, "
      + "contacts_count INTEGER, msgs_count INTEGER, "
      + "new_msgs_count INTEGER, UNIQUE(id))");

    // хранилище данных для авторизации пользователей
    database.execSQL("CREATE TABLE IF NOT EXISTS userAuthCredits ("
      + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "active INTEGER DEFAULT 0, "
      + "name TEXT, thumbnail TEXT, "
      + "email TEXT, password TEXT )");
  }

  @Override
  public void onCreate(SQLiteDatabase database)
  {
    createTables(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
    // userAuthCredits is not dropped, so saved accounts survive a version change; its IF NOT
    // EXISTS lets createTables run again without failing.
    database.execSQL("DROP TABLE IF EXISTS messages");
    database.execSQL("DROP TABLE IF EXISTS messages_drafts");
    database.execSQL("DROP TABLE IF EXISTS contacts");
    database.execSQL("DROP TABLE IF EXISTS key_values");
    database.execSQL("DROP TABLE IF EXISTS folders");

    createTables(database);
  }

  public SQLiteDatabase getDatabase()
  {
    // The first call opens or creates the file and runs onCreate or onUpgrade before returning;
    // later calls reuse the open handle.
    database = getWritableDatabase();
    return database;
  }

}
