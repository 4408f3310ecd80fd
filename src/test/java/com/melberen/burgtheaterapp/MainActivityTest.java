package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStartPage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView web = a.findViewById(R.id.webview);
        assertEquals(PushService.appBase + "app", shadowOf(web).getLastLoadedUrl());
        assertTrue(a.mNavigationDrawerFragment != null);
    }
}
