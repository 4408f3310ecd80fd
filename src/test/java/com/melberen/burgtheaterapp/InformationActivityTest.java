/*
 * Opens InformationActivity against the test backend and checks its WebView. The first open loads
 * the information URL and stores the fetched page in the informationHtml preference. Later opens
 * without a server show that cache, and with neither server nor cache a no-connection page
 * appears.
 */
package com.melberen.burgtheaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class InformationActivityTest extends AppTestBase {

    private WebView oeffnen() {
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        return info.findViewById(R.id.informationview);
    }

    @Test
    public void firstOpenCachesThePageAndLaterOpensShowTheCache() {
        ShadowWebView web = shadowOf(oeffnen());
        String url = backend.baseUrl() + "app/information.md";
        assertEquals(url, web.getLastLoadedUrl());
        // Starting the page load is what makes the activity fetch and cache the HTML, so the test
        // waits for the preference to fill.
        web.getWebViewClient().onPageStarted(null, url, null);
        warteBis(() -> !PreferenceManager.getDefaultSharedPreferences(app).getString("informationHtml", "").equals(""));
        String cache = PreferenceManager.getDefaultSharedPreferences(app).getString("informationHtml", "");
        assertTrue(cache.contains("Burgtheater"));

        backend.stop();
        // With the server stopped, the cached HTML is loaded with the original URL as base, so
        // relative references still resolve against it.
        ShadowWebView ohneServer = shadowOf(oeffnen());
        assertEquals(cache, ohneServer.getLastLoadDataWithBaseURL().data);
        assertEquals(url, ohneServer.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void withoutBackendAndCacheTheNoConnectionPageIsShown() {
        backend.stop();
        WebView view = oeffnen();
        ShadowWebView web = shadowOf(view);
        String url = backend.baseUrl() + "app/information.md";
        web.getWebViewClient().onPageStarted(view, url, null);
        // Error code -2 for a refused connection, with an empty cache, leads to the no-connection
        // page, and nothing is cached.
        web.getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", url);
        warteBis(() -> true);
        assertTrue(web.getLastLoadData().data.contains(app.getString(R.string.KeineVerbindung)));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("informationHtml", ""));
    }
}
