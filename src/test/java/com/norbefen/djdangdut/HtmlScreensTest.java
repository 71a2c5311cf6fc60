/*
 * Exercises each of the five web-page screens under Robolectric, with AppHost starting activities
 * and shadows standing in for the WebView, package manager and toasts. The tests share four
 * helpers: open starts a screen with a navigation page extra, webView finds its view, route hands
 * a URL to the view's WebViewClient, and page builds the asset URL a screen is expected to load.
 * Each test loops over SCREENS. A new screen class must be added there, and also to
 * Activity000.SCREENS with a title, or the launcher test cannot find it.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The five web-page screens: start page, refresh, link routing, NAVIGATION_PAGE, Back, downloads. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * Sets only the loop order; every class here must also be in Activity000.SCREENS, or indexOf
     * gives -1 and the TITLES lookup throws.
     */
    private static final Class<?>[] SCREENS = {Html97357.class, Html97358.class, Html97360.class, Html97363.class, Html99247.class};
    private final Application app = RuntimeEnvironment.getApplication();

    private static String page(Class<?> screen, String name) {
        return "file:///android_asset/" + screen.getSimpleName() + "/" + name;
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    /**
     * Returns the WebViewClient's decision: true means the screen dealt with the URL itself by
     * starting an activity or toasting, and false lets the WebView load it.
     */
    private static boolean route(Activity screen, String url) {
        return shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), url);
    }

    /**
     * The extra is always put, even when navigationPage is null, as the link test passes it.
     */
    private Activity open(Class<?> screen, String navigationPage) {
        return AppHost.open(new Intent(app, screen).putExtra("com.norbefen.djdangdut.NAVIGATION_PAGE", navigationPage));
    }

    @Test
    public void opensFromLauncherLoadsRefreshesAndWalksBack() throws IOException {
        for (int i = 0; i < SCREENS.length; i++) {
            // Each pass launches a new launcher and clicks the row whose text equals the screen's
            // title, found through the screen's position in Activity000.SCREENS.
            Activity000 launcher = (Activity000) AppHost.launch();
            ListView list = launcher.list;
            String title = app.getString(Activity000.TITLES[Arrays.asList(Activity000.SCREENS).indexOf(SCREENS[i])]);
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                if (title.equals(list.getAdapter().getItem(row))) list.performItemClick(null, row, row);
            }
            Activity screen = AppHost.openStarted();
            // If no screen started, the test fails here as a class mismatch with the title as the
            // message, rather than with a NullPointerException further on.
            assertEquals(title, SCREENS[i], screen == null ? null : screen.getClass());
            WebView web = webView(screen);
            String start = page(SCREENS[i], "index.html");
            assertEquals(start, shadowOf(web).getLastLoadedUrl());
            // Opening the asset proves index.html is bundled; a missing file throws IOException
            // and fails the test.
            app.getAssets().open(SCREENS[i].getSimpleName() + "/index.html").close();

            // The refresh menu item must reload the view exactly once.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(1, shadowOf(web).getReloadInvocations());

            // A link inside the bundle is not overridden, so the WebView loads it itself.
            assertFalse(route(screen, page(SCREENS[i], "page2.html")));
            // Two history entries let the view go back, so Back returns to the start page and
            // onKeyDown reports the key as handled.
            shadowOf(web).pushEntryToHistory(start);
            shadowOf(web).pushEntryToHistory(page(SCREENS[i], "page2.html"));
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(start, web.getUrl());
        }
    }

    @Test
    public void linksLeaveForTheirAppOrToastWhenNoneTakesThem() {
        // Each row holds a link, the intent action it must start, and the string resource name of
        // the toast shown when no activity can take it.
        String[][] links = {
            {"tel:+6281200000000", Intent.ACTION_DIAL, "dialer_not_available"},
            {"mailto:hello@example.com", Intent.ACTION_VIEW, "no_email_clients_configured"},
            {"market://details?id=com.example", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"},
            {"https://example.com/", Intent.ACTION_VIEW, "no_app_found_to_open_url"},
        };
        for (Class<?> type : SCREENS) {
            Activity screen = open(type, null);
            for (String[] link : links) {
                assertTrue(link[0], route(screen, link[0]));
                // getNextStartedActivity takes the intent off the shadow's queue, so each link
                // sees only its own.
                Intent sent = shadowOf(app).getNextStartedActivity();
                assertEquals(type + " " + link[0], link[1], sent.getAction());
                assertEquals(Uri.parse(link[0]), sent.getData());
            }
            assertFalse(route(screen, page(type, "page2.html")));
            // Null here shows the in-bundle link started nothing.
            assertNull(shadowOf(app).getNextStartedActivity());

            // A download hands off to a viewer intent with the URL as data and the mime type as
            // type.
            shadowOf(webView(screen)).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 10);
            Intent viewer = shadowOf(app).getNextStartedActivity();
            assertEquals("application/pdf", viewer.getType());
            assertEquals(Uri.parse("https://example.com/a.pdf"), viewer.getData());

            // With activity checking on, starting an intent that nothing resolves fails, so each
            // link must fall back to its toast; checking is turned off again before the next
            // screen.
            shadowOf(app).checkActivities(true);
            for (String[] link : links) {
                route(screen, link[0]);
                // Looks up the toast text by resource name; for example, the tel link expects
                // dialer_not_available.
                int message = app.getResources().getIdentifier(link[2], "string", app.getPackageName());
                assertEquals(type + " " + link[0], app.getString(message), ShadowToast.getTextOfLatestToast());
            }
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void navigationPageOpensBundlePagesAndCheckingScreensRefuseOthers() {
        for (Class<?> type : SCREENS) {
            String name = type.getSimpleName();
            // A navigation page with a leading slash is joined to the screen's folder, so
            // /page2.html loads page2.html inside it.
            assertEquals(page(type, "page2.html"), shadowOf(webView(open(type, "/page2.html"))).getLastLoadedUrl());
            // Html97357 and Html97358 load the page as given; the other three refuse a page
            // outside their folder and load index.html instead.
            boolean checks = type != Html97357.class && type != Html97358.class;
            // The paths are: a climb into another folder, a climb into a sibling folder whose name
            // only starts with this one, and a name with no slash.
            for (String outside : new String[] {"/../Html00000/index.html", "/../" + name + "x/index.html", "x.html"}) {
                String expected = checks ? page(type, "index.html") : "file:///android_asset/" + name + outside;
                assertEquals(name + outside, expected, shadowOf(webView(open(type, outside))).getLastLoadedUrl());
            }
        }
        // A ".." that stays inside the bundle: resolved by the canonical-path checks, refused by Html99247's.
        assertEquals(page(Html97360.class, "x/../page2.html"), shadowOf(webView(open(Html97360.class, "/x/../page2.html"))).getLastLoadedUrl());
        assertEquals(page(Html97363.class, "x/../page2.html"), shadowOf(webView(open(Html97363.class, "/x/../page2.html"))).getLastLoadedUrl());
        assertEquals(page(Html99247.class, "index.html"), shadowOf(webView(open(Html99247.class, "/x/../page2.html"))).getLastLoadedUrl());
    }
}
