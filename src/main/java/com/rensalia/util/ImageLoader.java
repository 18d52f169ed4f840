/*
 * Loads a bitmap off the UI thread from the URL or local path given at construction and sets it on
 * an ImageView. The view is held through a weak reference so the task doesn't keep it alive, and a
 * failed load leaves the view unchanged.
 */
package com.rensalia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoader extends AsyncTask<String, Integer, Bitmap> {
  private String strFile = "";
  private WeakReference<ImageView> viewReference;

  public ImageLoader(ImageView view, String strFile) {
    this.viewReference = new WeakReference<ImageView>( view );
    this.strFile = strFile;
  }

  public static Bitmap getBitmap(String bitmapUrl) {
    Bitmap bitmap = null;
    try {
      URL url = new URL(bitmapUrl);
      InputStream in = url.openConnection().getInputStream();
      try {
        bitmap = BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {}
    return bitmap;
  }

  /**
   * Ignores its varargs and uses strFile: any path containing "http" is fetched over the network,
   * anything else is decoded as a local file.
   */
  @Override
  protected Bitmap doInBackground(String... url) {
    Bitmap bitmap = null;

    if ( strFile.equals("") )
      return null;

    if ( strFile.indexOf( "http" ) >= 0 )
      bitmap = ImageLoader.getBitmap( strFile );
    else
      bitmap = BitmapFactory.decodeFile( strFile );
    return bitmap;
  }
 
  @Override
  protected void onPostExecute(Bitmap bitmap) {
    // The view may have been collected while the load ran.
    ImageView img = viewReference.get();
    if (img != null) {
      if ( bitmap != null )
        img.setImageBitmap(bitmap);
    }
  }
}
