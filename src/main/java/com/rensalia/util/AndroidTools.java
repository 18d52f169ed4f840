package com.rensalia.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.TimeZone;

/**
 * Android helpers shared by the screens: messages, dialogs, sharing, photos and calendar events.
 */
public class AndroidTools {

  public static void putToast(Context context, String msg) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a dialog with a title, the message and one button that closes it.
   */
  public static void alert(Context context, String title, String msg, String button) {
    new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
        .setPositiveButton(button, null).show();
  }

  /**
   * Builds, without showing it, a dialog with the message (which may hold html such as br) and the
   * title; the caller adds its buttons and shows it.
   */
  public static AlertDialog confirm(Context context, String msg, String title) {
    AlertDialog dialog = new AlertDialog.Builder(context).create();
    dialog.setTitle(title);
    // Html.fromHtml turns tags such as br into line breaks rather than showing them as text.
    dialog.setMessage(Html.fromHtml(msg));
    return dialog;
  }

  public static void share(Context context, String subject, String body, String chooserTitle) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(intent, chooserTitle));
  }

  public static void mailto(Context context, String subject, String body, String chooserTitle,
      String mail) {
    // With ACTION_SENDTO and a mailto uri, the chooser offers only mail apps, and the address
    // travels in the uri rather than in an extra.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(intent, chooserTitle));
  }

  public static boolean isIntentAvailable(Context context, String action) {
    // MATCH_DEFAULT_ONLY counts only activities that take an implicit intent, so true means
    // startActivity with this action would find a handler.
    return !context.getPackageManager()
        .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
  }

  /**
   * Scales the bitmap to width x height (its own size where a side is not positive), writes it
   * as JPEG to path and returns the scaled bitmap.
   */
  public static Bitmap savePhotoFile(Bitmap bm, String path, int width, int height) {
    Bitmap scaled = bm;
    // The bitmap is scaled only when both sides are positive; otherwise the bitmap passed in is
    // written and returned unchanged.
    if (width > 0 && height > 0) scaled = Bitmap.createScaledBitmap(bm, width, height, true);
    try {
      FileOutputStream out = new FileOutputStream(path);
      // JPEG quality 90 on the 0 to 100 scale.
      scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();
    } catch (Exception e) {
      // A failed write is only logged, and the bitmap is still returned, so the result does not
      // say whether the file exists.
      Log.e("AndroidTools", "savePhotoFile", e);
    }
    return scaled;
  }

  /**
   * Inserts the event in the calendar calendarId, with a reminder minutesReminder minutes before
   * by the reminder method given; says whether it worked.
   */
  public static boolean addCalendarAppmt(Context context, String calendarId, String title,
      String desc, String location, long timeFrom, long timeTo, int minutesReminder, int method) {
    try {
      ContentResolver cr = context.getContentResolver();
      ContentValues event = new ContentValues();
      // A null or non-numeric calendarId throws here; the catch below turns that into false.
      event.put(Events.CALENDAR_ID, Long.parseLong(calendarId));
      event.put(Events.TITLE, title);
      event.put(Events.DESCRIPTION, desc);
      event.put(Events.EVENT_LOCATION, location);
      event.put(Events.DTSTART, timeFrom);
      event.put(Events.DTEND, timeTo);
      event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
      // HAS_ALARM is set before the reminder exists, because the reminder needs the event's id
      // from this insert.
      event.put(Events.HAS_ALARM, 1);
      Uri uri = cr.insert(Events.CONTENT_URI, event);
      // A null uri means the provider refused the event, so no reminder is tried.
      if (uri == null) return false;

      ContentValues reminder = new ContentValues();
      reminder.put(Reminders.EVENT_ID, ContentUris.parseId(uri));
      reminder.put(Reminders.MINUTES, minutesReminder);
      reminder.put(Reminders.METHOD, method);
      // If only the reminder insert fails, the event stays in the calendar but the result is
      // false.
      return cr.insert(Reminders.CONTENT_URI, reminder) != null;
    } catch (Exception e) {
      Log.e("AndroidTools", "addCalendarAppmt", e);
      return false;
    }
  }

  /**
   * Deletes the events of the calendar calendarId with this title, start and end; says whether
   * any was deleted.
   */
  public static boolean removeCalendarAppmt(Context context, String calendarId, String title,
      long timeFrom, long timeTo) {
    try {
      // All four fields must match, so an event whose title or times were changed afterwards is
      // not found, and every exact duplicate is deleted.
      int rows = context.getContentResolver().delete(Events.CONTENT_URI,
          Events.CALENDAR_ID + " = ? AND " + Events.TITLE + " = ? AND " + Events.DTSTART
              + " = ? AND " + Events.DTEND + " = ?",
          new String[] {calendarId, title, String.valueOf(timeFrom), String.valueOf(timeTo)});
      return rows > 0;
    } catch (Exception e) {
      Log.e("AndroidTools", "removeCalendarAppmt", e);
      return false;
    }
  }
}
