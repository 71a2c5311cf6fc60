/*
 * Checks the launcher's store rows by clicking a row by its text and reading the intent it starts.
 * With Robolectric's activity checking on, the tests also cover two failure paths: the fall back
 * to a web URI when only that resolves, and the toast when nothing does.
 */
package com.norbefen.djdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the first row whose text equals title, idles so the click's work runs, and returns
     * the next started intent; an unknown title fails the test.
     */
    private Intent open(String title) {
        Activity000 launcher = (Activity000) AppHost.launch();
        ListView list = launcher.list;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                AppHost.idle();
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void storeEntrySendsMarketUri() {
        Intent sent = open("Rate this app");
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://details?id=com.norbefen.djdangdut"), sent.getData());
    }

    @Test
    public void storeEntryFallsBackToWebWhenNoAppTakesMarket() {
        // Only the registered web intent resolves, so the market intent fails and the launcher
        // must send the web one instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=norbefen"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        Intent sent = open("More apps");
        assertEquals(web.getData(), sent.getData());
    }

    @Test
    public void storeEntryToastsWhenNothingOpensIt() {
        // Nothing is registered, so every start fails and only the toast is left to check.
        shadowOf(app).checkActivities(true);
        open("More apps");
        assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
