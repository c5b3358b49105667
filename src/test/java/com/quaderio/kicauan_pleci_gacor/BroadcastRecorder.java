package com.quaderio.kicauan_pleci_gacor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the local broadcasts of the given actions, for tests. */
final class BroadcastRecorder extends BroadcastReceiver {
    /**
     * Copy-on-write, so a loop over the list never throws when a broadcast is added or the list is
     * cleared meanwhile.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /** When set, the services started meanwhile are delivered while waiting. */
    StartedServices services;

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent that carries a category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and returns it. */
    Intent await(String action) {
        // Wall-clock time, since the work being waited on may run on other threads.
        long end = System.currentTimeMillis() + 10000;
        while(System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if(services != null) services.deliver();
            // Returns the first matching broadcast ever recorded, including ones that came before
            // this call. Clear received to wait for a new one.
            for(Intent intent : received) {
                if(action.equals(intent.getAction())) return intent;
            }
            pause(10);
        }
        throw new AssertionError("no broadcast " + action + "; got " + actions());
    }

    /** Lets the other threads work for a while, running the main looper meanwhile. */
    void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    List<String> actions() {
        List<String> actions = new java.util.ArrayList<>();
        for(Intent intent : received) actions.add(intent.getAction());
        return actions;
    }
}
