package com.rensalia.util;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Reads the sites' pages. Every client shares one cookie store, so a site's session carries from
 * one client to the next; a page comes back as a String, or null on any failure.
 */
public class HtmlTools {

  /**
   * The charset that pages are read and forms are sent in; each site's class sets it.
   */
  public static String CHARSET = "UTF-8";

  /**
   * A single store shared by every client, so clearing it also ends the session of clients already
   * handed out.
   */
  private static final BasicCookieStore COOKIES = new BasicCookieStore();

  /**
   * A client on the shared cookie store: keepSession false starts a new session (empties it),
   * true goes on with the current one.
   */
  public static DefaultHttpClient getHtmlClient(boolean keepSession) {
    // false empties the store before the client is built, so the next request starts with no
    // cookies.
    if (!keepSession) COOKIES.clear();
    DefaultHttpClient client = new DefaultHttpClient();
    client.setCookieStore(COOKIES);
    return client;
  }

  /** GET */
  public static String getHtml(DefaultHttpClient client, String url) {
    try {
      return read(client, new HttpGet(url));
    } catch (Exception e) {
      Log.e("HtmlTools", "getHtml " + url, e);
      return null;
    }
  }

  /** A form POST */
  public static String getHtml(DefaultHttpClient client, String url, List<NameValuePair> params) {
    try {
      HttpPost post = new HttpPost(url);
      // The fields are encoded in CHARSET as it stands at call time, so the site's class must have
      // set it first.
      post.setEntity(new UrlEncodedFormEntity(params, CHARSET));
      return read(client, post);
    } catch (Exception e) {
      Log.e("HtmlTools", "getHtml " + url, e);
      return null;
    }
  }

  /** True when the request went through. */
  public static boolean llamaHtml(DefaultHttpClient client, String url) {
    // False both on an exception and on a status of 400 or more.
    return getHtml(client, url) != null;
  }

  private static String read(DefaultHttpClient client, HttpUriRequest request) throws Exception {
    HttpResponse response = client.execute(request);
    // The body is read before the status is checked, so an error page is read in full and then
    // dropped.
    String html = EntityUtils.toString(response.getEntity(), CHARSET);
    // A status of 400 or more gives null, just like a failure thrown by the request.
    if (response.getStatusLine().getStatusCode() >= 400) return null;
    return html;
  }
}
