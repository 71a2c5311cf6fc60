/*
 * Shows the app's screen titles in a list and opens the one tapped. The base class's onCreate
 * calls setContentView(), which builds the ListView. onCreate here then fills that list with the
 * resolved TITLES strings. A tap's position indexes SCREENS, so both arrays must keep the same
 * length and order. Activity classes are started by explicit intent. Any other class is created
 * reflectively and has its runIntent(Context) called.
 */
package com.norbefen.djdangdut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by their titles and opens the chosen one. */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {
    /** The screens, in the order listed; a store entry is a plain class with runIntent(Context). */
    static final Class<?>[] SCREENS = {
        Market246327.class, Market246328.class,
        Html97357.class, Html97358.class, Html97360.class, Html97363.class, Html99247.class,
        Audio315402.class,
        Audio347123.class,
        Audio347125.class,
        Audio347133.class, Audio347134.class,
        Audio347130.class, Audio347132.class,
        Audio347135.class, Audio351108.class,
        Audio347128.class, Audio347129.class,
        Audio347126.class, Audio347127.class,
        Audio343565.class, Audio343570.class,
        Audio347124.class, Audio347131.class,
    };
    /**
     * TITLES[i] is the label for SCREENS[i]; adding a screen to one array without the other shifts
     * every later tap onto the wrong screen.
     */
    static final int[] TITLES = {
        R.string.Market246327_activity_title, R.string.Market246328_activity_title,
        R.string.Html97357_activity_title, R.string.Html97358_activity_title, R.string.Html97360_activity_title,
        R.string.Html97363_activity_title, R.string.Html99247_activity_title,
        R.string.Audio315402_activity_title,
        R.string.Audio347123_activity_title,
        R.string.Audio347125_activity_title,
        R.string.Audio347133_activity_title, R.string.Audio347134_activity_title,
        R.string.Audio347130_activity_title, R.string.Audio347132_activity_title,
        R.string.Audio347135_activity_title, R.string.Audio351108_activity_title,
        R.string.Audio347128_activity_title, R.string.Audio347129_activity_title,
        R.string.Audio347126_activity_title, R.string.Audio347127_activity_title,
        R.string.Audio343565_activity_title, R.string.Audio343570_activity_title,
        R.string.Audio347124_activity_title, R.string.Audio347131_activity_title,
    };

    ListView list;

    @Override
    protected void setContentView() {
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * False, so the base class shows no Up arrow and does not treat home as Up.
     */
    @Override
    protected boolean isParentReachable() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Dashboard"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate calls setContentView(), which creates list, so list
        // is null before this.
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the TITLES-backed adapter; if TITLES were longer than SCREENS,
        // this throws ArrayIndexOutOfBoundsException.
        Class<?> screen = SCREENS[position];
        if (Activity.class.isAssignableFrom(screen)) {
            startActivity(new Intent(this, screen));
            return;
        }
        try {
            // The class needs a public no-argument constructor and a public runIntent(Context). A
            // missing method, a failed construction or an exception inside runIntent is logged,
            // and the tap does nothing.
            screen.getMethod("runIntent", Context.class).invoke(screen.newInstance(), this);
        } catch (ReflectiveOperationException e) {
            Log.e("Activity000", "cannot open " + screen.getName(), e);
        }
    }
}
