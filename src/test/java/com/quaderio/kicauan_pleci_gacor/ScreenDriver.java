package com.quaderio.kicauan_pleci_gacor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen as a user does: started from its launcher intent, with its bound and started
 * services delivered as Android would.
 */
final class ScreenDriver<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final StartedServices services = new StartedServices(app);
    final AudioService audio;
    private final Class<A> type;
    ActivityController<A> controller;

    ScreenDriver(Class<A> type) {
        // The host's stand-in for the device's decoder: every source is a 2 second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        this.type = type;
        // Bound before the screen starts, so the bindService call made during setup receives this
        // AudioService's binder.
        audio = services.bind(AudioService.class);
        start();
    }

    void start() {
        start(null);
    }

    /** Starts the screen, restoring the given saved state when there is one. */
    void start(Bundle saved) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        ActivityController<A> built = Robolectric.buildActivity(type, launch);
        // setup(saved) also passes the bundle to onRestoreInstanceState.
        controller = saved == null ? built.setup() : built.setup(saved);
        settle();
    }

    /** Closes the screen and opens it again, as after leaving and coming back later. */
    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    A activity() {
        return controller.get();
    }

    /** Delivers what the screen started and runs the main looper until both are quiet. */
    void settle() {
        // Three rounds let a delivered intent broadcast, let the screen react and start another
        // service, and so on. A chain longer than three rounds is left undelivered.
        for (int i = 0; i < 3; i++) {
            services.deliver();
            ShadowLooper.idleMainLooper();
        }
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        View view = activity().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        settle();
    }

    View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    void contextMenu(int position, int titleRes) {
        row(position).performLongClick();
        // The context menu opened by the long press is expected to be the most recent dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    void finish() {
        // Unlike restart, this also destroys the services, so nothing outlives the driver.
        controller.pause().stop().destroy();
        services.destroyAll();
    }
}
