/*
 * Plays the system's part for the app in a Robolectric test: a list of activity controllers stands
 * for the task, last on top, and a map of service controllers stands for the running services.
 * Each tick advances the main looper by the real time since the last tick. It then drains what the
 * app asked to start, stop or finish, opening activities and creating or destroying services, and
 * repeats until a pass changes nothing. Activities started for a result remember their caller,
 * which gets the result when they finish. Callers set up with withServer and grant, call launch,
 * drive the app with waitFor, runFor, pass or back, and end with close.
 */
package com.fentatra.ECallMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.fentatra.ECallMobile.utils.IniFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test-side host: does the phone's part for the app under Robolectric, and no more. It launches the
 * manifest's LAUNCHER activity, creates each activity and service that the code starts (bound services are
 * created by Robolectric's real bound services), delivers activity results, and runs the main looper in
 * step with real time so that the app's own threads, timers and sockets work.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened activities in order, last on top; a finishing activity stays here until a tick
     * removes it, which top and find allow for.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity opened for a result to its caller activity and the request intent, until
     * finishOff hands the result back.
     */
    private final Map<Activity, Object[]> resultTo = new HashMap<>();
    /**
     * Keyed by service class, so there is at most one controller per class; a second start reuses
     * it.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps' screens, such as a call, that the app started. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Wall-clock time of the last tick, so that tick advances the looper by just the time passed
     * since then.
     */
    private long lastTick = System.currentTimeMillis();
    /** Called with each activity as it opens (the start command prints and saves it). */
    public java.util.function.Consumer<Activity> onOpen = a -> { };

    /** Points the app at a server the way an old installation does: a config.ini that the first start imports. */
    public static AppHost withServer(String host, int port, String systemKey) throws Exception {
        AppHost h = new AppHost();
        // Makes Robolectric create the app's real services when they are bound, as the class
        // comment relies on.
        System.setProperty("robolectric.bindRealServices", "true");
        IniFile ini = new IniFile();
        File f = new File(h.app.getFilesDir(), "config.ini");
        try (FileWriter w = new FileWriter(f)) {
            // Each value goes through IniFile.decrypt before it is written under the TCP section;
            // the port goes in as its decimal string.
            w.write("[TCP]\nHost=" + ini.decrypt(host) + "\nPort=" + ini.decrypt(String.valueOf(port))
                    + "\nSystemKey=" + ini.decrypt(systemKey) + "\n");
        }
        return h;
    }

    /** Grants what the person would allow when the app asks. */
    public AppHost grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    /** Launches the app's start: the activity the manifest declares as LAUNCHER. */
    public Activity launch() {
        // The package manager resolves the LAUNCHER activity from the manifest, and open sets it
        // up.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher, null);
        // The tick runs what the new activity posted and started before top is read.
        tick();
        return top();
    }

    public Activity top() {
        // Walks down from the top, skipping activities that are finishing but not yet removed;
        // null when none is left.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            // Same walk as top, so this gives the topmost live instance of the class or of a
            // subclass.
            if (cls.isInstance(stack.get(i).get()) && !stack.get(i).get().isFinishing()) return (T) stack.get(i).get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null when the service never started or was stopped, since stopService removes its entry.
        return c == null ? null : (T) c.get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Object[] caller) {
        // The host resolves no implicit intent, so an intent without a component also ends up in
        // outside.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            outside.add(intent);    // another app's screen (dialer, permission dialog): not this host's part
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // With CLEAR_TOP, every open instance of the target class is finished, wherever it is
            // in the stack; activities above it stay.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                    if (c.get().getClass() == cls) { finishOff(c); }
                }
            }
            // The activity going below is paused and stopped before the new one is set up.
            Activity below = top();
            if (below != null) pauseAndStop(stackOf(below));
            // setup takes the new activity through create, start and resume, so it is resumed when
            // it joins the stack.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            stack.add(c);
            // Caller holds the asking activity and its request intent, which receiveResult later
            // uses to match the request.
            if (caller != null) resultTo.put(c.get(), caller);
            onOpen.accept(c.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> stackOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        return null;
    }

    /** Pauses and stops an activity in front, as the system does; one already paused stays as it is. */
    private static void pauseAndStop(ActivityController<? extends Activity> c) {
        // An activity already below RESUMED is left alone, since pausing it twice is out of order;
        // one that is no LifecycleOwner is always paused and stopped.
        if (c.get() instanceof LifecycleOwner
                && !((LifecycleOwner) c.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        c.pause().stop();
    }

    private void finishOff(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        stack.remove(c);
        pauseAndStop(c);
        c.destroy();
        // The code and intent that the finished activity gave to setResult reach its caller's
        // onActivityResult.
        Object[] caller = resultTo.remove(a);
        if (caller != null) {
            shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(a).getResultCode(),
                    shadowOf(a).getResultIntent());
        }
    }

    /** One step of the host: run the main looper for the real time that passed, then start what was asked. */
    @SuppressWarnings("unchecked")
    public void tick() {
        long now = System.currentTimeMillis();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Clamped at zero, so a clock step backwards does not give idleFor a negative duration;
        // ticks 250 ms apart advance the looper 250 ms.
        main.idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
        lastTick = now;
        boolean changed = true;
        // Repeats until a whole pass changes nothing, since one start, stop or finish can lead to
        // others.
        while (changed) {
            changed = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                    ServiceController<? extends Service> c = services.get(cls);
                    // On the first start, the service is listed as running before onCreate, so a
                    // check in onCreate already finds it.
                    if (c == null) {
                        c = Robolectric.buildService(cls, i);
                        services.put(cls, c);
                        listRunning();
                        c.create();
                    }
                    // Every start, first or repeated, delivers onStartCommand with its intent,
                    // with flags 0 and start id 1.
                    c.withIntent(i).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                changed = true;
                stopService(i.getComponent().getClassName());
            }
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                // Catches services that called stopSelf, which leave no stopped-service intent.
                if (shadowOf(c.get()).isStoppedBySelf()) { changed = true; stopService(c.get().getClass().getName()); }
            }
            // Top is read once, so every activity started in this pass takes its result request
            // from the same caller.
            Activity top = top();
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                ShadowActivity.IntentForResult r = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
                open(i, r == null ? null : new Object[] {top, r.intent});
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    changed = true;
                    // Only when the finished activity was on top is the new top started and
                    // resumed again, having been paused and stopped by open.
                    boolean wasTop = c.get() == stack.get(stack.size() - 1).get();
                    finishOff(c);
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).start().resume();
                }
            }
            // Runs what the opened, resumed or destroyed components posted, which may queue more
            // work for the next pass.
            main.idle();
        }
    }

    private void stopService(String name) {
        // Matched by class name, since stop intents carry a component; iterating over a copy of
        // the keys allows removal during the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(name)) {
                ServiceController<? extends Service> c = services.remove(cls);
                // The list is updated before onDestroy, so the service is no longer reported as
                // running while it shuts down.
                listRunning();
                c.destroy();
            }
        }
    }

    /** Keeps the phone's list of running services, which the app asks for, equal to the services that run here. */
    private void listRunning() {
        // Rebuilt from the map's keys on each change, with only the component name set, in HashMap
        // order.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> c : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /** Runs the host until the condition holds; false when the time ran out. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        // The condition is checked after each tick and the deadline after that, so even millis 0
        // ticks once; at millis 100 a false condition ticks about five or six times.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            tick();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // An interrupt ends the wait with false, just as a timeout does.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    public void runFor(long millis) {
        // With a condition that never holds, this runs the host for that long.
        waitFor(() -> false, millis);
    }

    /** Lets the given seconds pass on the app's clock, a second at a time, the host doing its part between them. */
    public void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Jumps the looper a whole second beyond real time, so delayed messages fire without
            // waiting; the tick then adds the real time spent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tick();
        }
    }

    /** Presses Back as the person would. */
    public void back() {
        // Throws when no activity is open, since top is null then.
        top().onBackPressed();
        tick();
    }

    /** The text that a screen shows, one visible text view or button a line. */
    public static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels count; an empty text adds no line.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children in index order, depth first, so the text reads in layout order.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first view of that class in a view tree (a dialog's or a popup's content), or null. */
    public static <T extends View> T findView(View v, Class<T> cls) {
        // The view itself is checked before its children, so an outer match wins over a nested
        // one.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findView(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static String screenText(Activity a) {
        // Reads the decor view, so any action bar text comes with the content.
        return textOf(a.getWindow().getDecorView());
    }

    /** Ends the app: destroys its activities and services, so that no thread of it outlives the test. */
    public void close() {
        // Top first; exceptions are swallowed so that one failing activity or service does not
        // keep the others alive.
        for (int i = stack.size() - 1; i >= 0; i--) {
            try { stack.get(i).pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        stack.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            try { c.destroy(); } catch (RuntimeException ignored) { }
        }
        services.clear();
        // The running list, now empty, matches the cleared map.
        listRunning();
        // The TCP service's reader thread may still be handling a message that it read before the service ended.
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5 seconds; an interrupt ends the wait early.
        while (readerRuns() && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private static boolean readerRuns() {
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement f : frames) {
                // Any thread with a frame in that nested class counts as the reader.
                if (f.getClassName().endsWith("TCPConnectionService$connectSocket")) return true;
            }
        }
        return false;
    }
}
