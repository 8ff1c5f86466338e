package com.obtavik.obtavik01;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app in its host, Robolectric, from the launcher intent, with an optional "url"
 * extra: mvn -q test -Dtest=Start [-Durl=...]. Prints what the WebView loaded and each activity
 * that the app started. Not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        if (System.getProperty("url") != null) {
            launch.putExtra("url", System.getProperty("url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        ShadowActivity shadow = shadowOf(activity);
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
    }
}
