/*
 * Appends raw text to a private app file and logs under the tag "unseen" whether the write
 * succeeded.
 */
package ru.galbeto.messages.util;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;

public class HttpLog
{
  private final String filename = "datinglog.file";
  private Context context = null;

  public HttpLog(Context ctx)
  {
    context = ctx;
  }

  public void appendLog(String msg)
  {
    try
    {
      // MODE_APPEND creates the file if absent; no separator is added between calls.
      try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND))
      {
        fos.write(msg.getBytes());
      }
      Log.d("unseen", "written");
    }
    catch (Exception e)
    {
      Log.d("unseen", "failed");
    }
  }

}
