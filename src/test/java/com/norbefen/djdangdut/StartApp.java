/*
 * Runs the app under Robolectric and prints it. It launches the launcher, finds its list and
 * prints the title and each entry. When the open property matches an entry, it clicks that entry
 * and prints the opened screen's visible texts, or the intent's action and data if no screen
 * opened.
 */
package com.norbefen.djdangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: runs the app in Robolectric, prints the launcher's entries and,
 * given -Dopen=&lt;title&gt;, opens that entry and prints what the opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h960dp")  // a tall screen, so that a list of a dozen rows shows whole
public class StartApp {
    @Test
    public void start() {
        Activity launcher = AppHost.launch();
        ListView list = launcher.findViewById(android.R.id.list) != null ? launcher.findViewById(android.R.id.list) : findList(launcher.getWindow().getDecorView());
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  " + list.getAdapter().getItem(i));

        // The empty default makes the loop below run zero times, so only the entries are printed.
        String title = System.getProperty("open", "");
        // There is no break after a match, so every entry equal to title is clicked in turn.
        for (int i = 0; i < list.getAdapter().getCount() && !title.isEmpty(); i++) {
            // String.equals matches only when the adapter item is itself a String with the same
            // characters.
            if (!title.equals(list.getAdapter().getItem(i))) continue;
            list.performItemClick(null, i, i);
            AppHost.idle();
            // Peeked rather than taken, so the started-activity queue stays as it was for
            // AppHost.openStarted().
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            Activity screen = AppHost.openStarted();
            if (screen == null) {
                System.out.println("== sent: " + sent.getAction() + " " + sent.getDataString());
            } else {
                System.out.println("== " + screen.getTitle());
                print(screen.getWindow().getDecorView(), "  ");
            }
        }
    }

    /**
     * Depth-first in child order; returns the first ListView met, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the texts that the screen shows, in layout order. */
    static void print(View view, String indent) {
        // A hidden or gone view returns here, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof android.webkit.WebView) {
            System.out.println(indent + "[page " + ((android.webkit.WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            // The same indent is passed down, so the output is flat, not nested.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
