package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * What the Audio5915xx screen tests share: running the services a screen started, its tasks and binds, and
 * reading and driving the screen.
 */
final class ScreenHarness {
    private ScreenHarness() {
    }

    /** The screen's tasks run as they are executed; their results still come through the main looper. */
    static void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** The playback and cache services answer the screen's binds with these instances, as on a device. */
    static void serveBinds(Application app, Service audio, Service cache) {
        serveBind(app, new Intent("com.evvolix.musica.audio.action.START", null, app, AudioService.class), audio);
        serveBind(app, new Intent(app, AudioCacheService.class), cache);
    }

    private static void serveBind(Application app, Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands what was started to the services, and what they start, until none is left, as Android would: the
     * playback and cache services get their commands, each IntentService runs until its queue is empty.
     * Robolectric lists the intents of bindService too: the cache service's has no action and starts nothing.
     * Gives the intents handed on, in order.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices(Application app, AudioService audio, AudioCacheService cache) {
        List<Intent> handed = new ArrayList<Intent>();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            handed.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                ServiceController<IntentService> started = Robolectric.buildService((Class<IntentService>)
                        ReflectionHelpers.loadClass(ScreenHarness.class.getClassLoader(), name), intent).create()
                        .startCommand(0, 1);
                Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
                shadowOf(worker).idle();
                started.destroy();
            }
        }
        return handed;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView;
    }

    static Menu toolbarMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The titles of the list's rows, from its adapter. */
    static List<String> rowTitles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The row's context menu, as a long press opens it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Selects the menu's entry of the group, leaving what it starts unrun. */
    static void chooseGroup(Activity screen, Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No item of group " + group + " in " + groups(menu));
    }

    /** The text of the share intent the screen started. */
    static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
