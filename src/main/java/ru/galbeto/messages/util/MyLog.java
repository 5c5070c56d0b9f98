/*
 * Static shortcuts that send debug and error messages to logcat under the fixed tag "unseen".
 */
package ru.galbeto.messages.util;

import android.util.Log;

public class MyLog
{
  public static void d(String msg)
  {
    Log.d("unseen", msg);
  }

  public static void e(String msg)
  {
    Log.e("unseen", msg);
  }
}
