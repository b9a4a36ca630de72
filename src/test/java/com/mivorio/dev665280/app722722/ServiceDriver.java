package com.mivorio.dev665280.app722722;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the device's part for the tests: runs the IntentServices the app starts, as their worker
 * thread would, and records the local broadcasts of the given actions.
 */
final class ServiceDriver {
    final List<Intent> broadcasts = new ArrayList<Intent>();

    ServiceDriver(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one request of an IntentService to its end and delivers what it broadcast. */
    static void run(Class<? extends IntentService> type, Intent intent) {
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // The worker thread handles the request; its broadcasts reach the main thread.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started IntentServices of the given types, and those they start, until none is left. */
    @SafeVarargs
    static void runStarted(Class<? extends IntentService>... types) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (Class<? extends IntentService> type : types) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    run(type, intent);
                }
            }
        }
    }

    /** The actions heard so far, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
