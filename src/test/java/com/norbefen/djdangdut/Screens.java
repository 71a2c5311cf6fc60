package com.norbefen.djdangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What the screen tests do as the user does: open a screen from the launcher, read its views, press them. */
public final class Screens {
    private Screens() {}

    /** Opens the screen from the launcher, as its user does. */
    public static <T extends Activity> T open(Class<T> type) {
        Activity000 launcher = (Activity000) AppHost.launch();
        int i = Arrays.asList(Activity000.SCREENS).indexOf(type);
        launcher.list.performItemClick(null, i, i);
        return type.cast(AppHost.openStarted());
    }

    public static View row(Activity screen, int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    public static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** Chooses an entry of the options menu. */
    public static void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        AppHost.idle();
    }

    /** Opens a row's context menu, as a long press does, and chooses the entry with that title. */
    public static void choose(Activity screen, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.getString(title))) screen.onContextItemSelected(item);
        }
    }

    /** Chooses a row's "track info" and gives the latest dialog once showing holds (or the wait is over). */
    public static Dialog trackInfo(Activity screen, int row, BooleanSupplier showing) {
        choose(screen, row, R.string.audio_context_menu_track_info);
        AppHost.idleUntil(showing, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog's view, or null when the view is not shown. */
    public static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Hands the screen a playlist of one track "Live", as its playlist manager (the setter) does after loading it. */
    public static void load(Activity screen, Consumer<Playlist> manager, String uri, String type) {
        manager.accept(new Playlist.PlaylistExpander(screen.getClass().getName(), "")
                .expand(new String[] {uri}, new String[] {"Live"}, new String[] {""}, new String[] {type}).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.norbefen.djdangdut." + screen.getClass().getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        AppHost.idle();
    }

    /** Gives an asset's file a tag for the metadata reader. */
    public static void tag(String asset, int key, String value) throws IOException {
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, key, value);
    }
}
