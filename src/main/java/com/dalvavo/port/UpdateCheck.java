/*
 * Asks the GitHub releases API for the latest release on a daemon thread, once per process, and
 * compares its tag with the installed versionName. The outcome is stored in static fields on the
 * main thread. The single listener set through whenAvailable() receives a newer version then or,
 * if it is set later, at once. open() hands a link to whatever app can view it.
 */
package com.dalvavo.port;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Checks GitHub for a newer release than the installed version, once
// per process. The result is handed to the registered listener, which
// may register later and still receive it.
public final class UpdateCheck
{
    interface Listener
    {
        void onUpdate(String version, String url);
    }

    /**
     * Endpoint that returns the latest release as JSON.
     */
    private static final String LATEST =
            "https://api.github.com/repos/example-dev/mkds-android/releases/latest";

    /**
     * Set on the first start() and never cleared, so later calls return at once even if the check
     * failed.
     */
    private static boolean sStarted;
    /**
     * Set on the main thread when the check ends, with or without success; together with a null
     * sVersion it means no newer release.
     */
    private static boolean sDone;
    private static String sVersion;
    private static String sUrl;
    /**
     * Only one listener is kept; a new registration replaces the old one.
     */
    private static Listener sListener;
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public static void start(Activity activity)
    {
        if (sStarted)
            return;
        sStarted = true;
        // Read on the caller's thread before the worker starts.
        String current = currentVersion(activity);
        Thread thread = new Thread(() ->
        {
            String version = null;
            String url = null;
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(LATEST).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "application/vnd.github+json");
                connection.setRequestProperty("User-Agent", "mkds-android");
                // Any status other than 200 leaves version null and is treated like a failure.
                if (connection.getResponseCode() == 200)
                {
                    String json;
                    try (InputStream in = connection.getInputStream())
                    {
                        json = new String(readAll(in), "UTF-8");
                    }
                    // A two-field lookup is enough for GitHub's flat JSON.
                    String tag = jsonString(json, "tag_name");
                    url = jsonString(json, "html_url");
                    // url is kept even when the tag is not newer, but it is only delivered
                    // together with a version.
                    if (tag != null && newer(tag, current))
                        version = tag;
                }
                connection.disconnect();
            }
            catch (Exception e)
            {
                // Any failure: no update is reported.
            }
            final String finalVersion = version;
            final String finalUrl = url;
            // Results are published on the main looper, where whenAvailable also reads them, so
            // the two never run at the same time.
            sMain.post(() ->
            {
                sDone = true;
                sVersion = finalVersion;
                sUrl = finalUrl;
                if (finalVersion != null && sListener != null)
                    sListener.onUpdate(finalVersion, finalUrl);
            });
        }, "update-check");
        thread.setDaemon(true);
        thread.start();
    }

    static void whenAvailable(Activity activity, Listener listener)
    {
        // If the check is still running, the listener is called later from the posted result
        // instead.
        sListener = listener;
        if (sDone && sVersion != null)
            listener.onUpdate(sVersion, sUrl);
    }

    static void open(Activity activity, String url)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            // No app can open the link.
        }
    }

    private static String currentVersion(Activity activity)
    {
        try
        {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            // With the fallback "0", any release with a nonzero part counts as newer.
            return "0";
        }
    }

    // True when "a" is a higher release than "b" ("v" and
    // suffixes ignored): 0.0.12 = 0.0.12-dev < 0.1.0.
    static boolean newer(String a, String b)
    {
        // Compares part by part, padding the shorter one with zeros: "v0.1.0" against "0.0.12"
        // gives [0,1,0] against [0,0,12], which differ at index 1, so true; "1.2" against "1.2.0"
        // never differs and gives false.
        int[] versionA = parts(a);
        int[] versionB = parts(b);
        for (int i = 0; i < Math.max(versionA.length, versionB.length); i++)
        {
            int partA = i < versionA.length ? versionA[i] : 0;
            int partB = i < versionB.length ? versionB[i] : 0;
            if (partA != partB)
                return partA > partB;
        }
        return false;
    }

    private static int[] parts(String version)
    {
        // Drops a leading "v" and any suffix from the first other character, so "v0.0.12-dev" and
        // "0.0.12-rc2" give [0, 0, 12]. An empty piece becomes 0.
        String[] pieces =
                version.replaceFirst("^\\D*", "").replaceFirst("[^0-9.].*", "").split("\\.");
        int[] numbers = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++)
        {
            try
            {
                numbers[i] = Integer.parseInt(pieces[i]);
            }
            catch (NumberFormatException e)
            {
                numbers[i] = 0;
            }
        }
        return numbers;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the end of the stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String jsonString(String json, String key)
    {
        // Takes the first occurrence of the quoted key, then the text between the next two quote
        // characters after the colon that follows it; a missing colon or quote returns null.
        int keyIndex = json.indexOf("\"" + key + "\"");
        if (keyIndex < 0)
            return null;
        int colon = json.indexOf(':', keyIndex);
        int q1 = json.indexOf('"', colon + 1);
        int q2 = json.indexOf('"', q1 + 1);
        return colon < 0 || q1 < 0 || q2 < 0 ? null : json.substring(q1 + 1, q2);
    }
}
