package com.evvolix.musica;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.evvolix.musica.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command, not a test of the suite: runs the app in Robolectric. It starts the launcher from the
 * manifest, opens the screen named by -Dscreen if one is, lets the main looper run, prints the text on screen and
 * saves a PNG of it under target/. Robolectric's MediaPlayer gets the media info of what it plays from the media,
 * the stand-in web server runs in-process unless one already does, and the requests that the screen sends to
 * its services (the player, the cache, the playlist manager) are handled as they come.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The running instance of each bound service, which takes the requests started for it. */
    private static final Map<Class<?>, Service> BOUND = new HashMap<Class<?>, Service>();

    @Test
    public void run() throws Exception {
        // The screens bind the playback and cache services: Robolectric is to run them for real.
        System.setProperty("robolectric.bindRealServices", "true");
        MediaInfo.install();
        StandInServer server = null;
        try {
            server = StandInServer.start(StandInServer.PORT);
        } catch (BindException e) {
            System.out.println("Using the stand-in server already running on port " + StandInServer.PORT);
        }
        try {
            show();
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void show() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = open(launch);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String title = context.getString(context.getResources().getIdentifier(
                    screen + "_activity_title", "string", context.getPackageName()));
            ListView list = (ListView) activity.findViewById(R.id.screens);
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                throw new IllegalArgumentException("The launcher has no screen " + screen);
            }
            activity = open(next);
        }
        print(activity);
        File png = new File("target", (screen.isEmpty() ? "launcher" : screen) + ".png");
        save(activity.getWindow().getDecorView(), png);
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Background work posts its results to the main looper: let both run for a while.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            handleStartedServices();
        }
        return activity;
    }

    /**
     * Robolectric runs no started service by itself: the intent services handle their requests here, and the
     * bound services take theirs. Robolectric lists the intents of bindService too; having no action, they start
     * nothing.
     */
    private static void handleStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null) {
                bound(application, type).onStartCommand(intent, 0, 1);
            }
        }
    }

    private static Service bound(Context context, Class<? extends Service> type) {
        if (!BOUND.containsKey(type)) {
            context.bindService(new Intent(context, type), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    BOUND.put(type, (Service) ((ServiceBinder<?>) binder).serviceReference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return BOUND.get(type);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle()));
        printTexts(activity.getWindow().getDecorView(), "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
