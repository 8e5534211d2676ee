/*
 * Replaces Robolectric's service handling for tests. The Phone shadow catches each start, stop,
 * bind and unbind on a context and hands it to the current Host. The Host resolves the service
 * class from the manifest, then posts the work to the main looper. There it keeps one Rec per
 * running service in running, with its started flag, start ids, bound connections and binders.
 * conns maps each connection to its service so unbind can find it. settle() loops over the main
 * looper, counted AsyncTasks and newer loopers until all are quiet, ending any service that
 * stopped itself.
 */
package com.torvevio.koria2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone for tests: does for services what Android does. {@code new Host()} (in @Before) gives
 * MediaPlayer 5000 ms media; {@code launch(cls[, intent])} / {@code launch()} (the launcher) runs
 * setup() and settle(); {@code settle()} runs the main looper, IntentService workers and AsyncTasks
 * until quiet (10 s at most); {@code service(cls)} is the running instance or null.
 * startService (PendingIntent.send too) and bindService post to the main looper: the manifest's
 * service is created once, intents go to onStartCommand, clients get its onBind binder; stopService,
 * stopSelf (seen by settle) and the last unbind end it (onDestroy) once neither started nor bound.
 * The shadow {@link Phone}, named in robolectric.properties beside this class, routes the calls here.
 */
public class Host {
    /**
     * Phone routes calls only to the latest Host, and only while that Host's app is still
     * Robolectric's current application.
     */
    private static volatile Host current;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept by class name. A ConcurrentHashMap because stop() reads it on the caller's thread while
     * posted actions change it on the main thread.
     */
    private final Map<String, Rec> running = new ConcurrentHashMap<>();
    /**
     * Removed at unbind, so a second unbind of the same connection throws, as it does on Android.
     */
    private final Map<ServiceConnection, String> conns = new ConcurrentHashMap<>();
    /**
     * Counts AsyncTasks that have been submitted but not yet finished. settle() stays busy while
     * this is above zero.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    /**
     * Loopers that existed before this Host. settle() ignores them, so threads left over from
     * earlier tests never count as busy.
     */
    private final Set<Looper> old = new HashSet<>(ShadowLooper.getAllLoopers());

    private static final class Rec {
        /**
         * started is true from a delivered start until a stop or matching stopSelf. lastId is the
         * last start id handed to onStartCommand.
         */
        Service s; boolean started; int lastId;
        /**
         * One binder per distinct intent under filterEquals, so binding again with an equal intent
         * reuses it without calling onBind.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> conns = new HashSet<>();
    }

    @SuppressWarnings("deprecation")
    public Host() {
        current = this;
        // Every data source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(r -> { // AsyncTasks run for real, counted for settle()
            tasks.incrementAndGet();
            // Tasks still run one at a time on the serial executor. The count drops in finally, so
            // a task that throws does not keep settle() busy until the deadline.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { r.run(); } finally { tasks.decrementAndGet(); } });
        });
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    public ActivityController<? extends Activity> launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the launcher activity class named by the manifest's launch intent.
        return launch(load(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent i) {
        // setup() takes the activity through create, start, resume and becoming visible before the
        // Host settles.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        settle();
        return c;
    }

    public <T extends Service> T service(Class<T> cls) {
        Rec r = running.get(cls.getName());
        return r == null ? null : cls.cast(r.s);
    }

    public void settle() {
        ShadowLooper m = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Drains the main looper first. It then counts as busy any pending AsyncTask and each
            // live looper, created after this Host, that still has work; their thread names go
            // into the timeout message.
            m.idle();
            String busy = tasks.get() > 0 ? "AsyncTask " : "";
            for (Looper l : ShadowLooper.getAllLoopers())
                if (l != Looper.getMainLooper() && !old.contains(l) && l.getThread().isAlive() && !shadowOf(l).isIdle())
                    busy += l.getThread().getName() + " ";
            // Quiet only when nothing else is busy, no service ended itself in this pass (its
            // onDestroy may post more work), and the main looper is still idle.
            if (busy.isEmpty() && !selfStops() && m.isIdle()) return;
            if (System.nanoTime() > end) throw new AssertionError("Host: still busy after 10 s: " + busy);
            // Sleeps 2 ms only while other threads have work. When only a self-stop or new
            // main-looper work remains, it goes straight back to idle().
            if (!busy.isEmpty()) LockSupport.parkNanos(2_000_000);
        }
    }

    private static Class<?> load(String name) {
        try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    private String resolve(Intent i) {
        ResolveInfo r = app.getPackageManager().resolveService(i, 0);
        // An unresolved intent is reported on stderr, and callers then return null or false as the
        // platform would.
        if (r == null) System.err.println("Host: no service in the manifest for " + i);
        return r == null ? null : r.serviceInfo.name;
    }

    private Rec rec(String name, Intent i) {
        Rec r = running.get(name);
        if (r == null) {
            r = new Rec();
            // buildService only constructs and attaches the service. The Host calls onCreate
            // itself, once per Rec, after clearing the shadow's stop state.
            r.s = Robolectric.buildService(load(name).asSubclass(Service.class), i).get();
            running.put(name, r);
            // Clears the shadow's self-stop state, which selfStops() reads.
            reset(Shadow.extract(r.s));
            r.s.onCreate();
        }
        return r;
    }

    private static void reset(ShadowService sh) {
        ReflectionHelpers.setField(sh, "selfStopped", false);
        // -1 marks "no id recorded", matching the checks in selfStops().
        for (String f : new String[] {"stopSelfId", "stopSelfResultId"}) ReflectionHelpers.setField(sh, f, -1);
    }

    /** stopSelf() (ids stay -1) or stopSelf(last start id) ends the started state. */
    private boolean selfStops() {
        boolean ended = false;
        for (Map.Entry<String, Rec> e : running.entrySet()) {
            Rec r = e.getValue();
            ShadowService sh = Shadow.extract(r.s);
            if (!sh.isStoppedBySelf()) continue;
            // Uses whichever stop id was recorded; both at -1 means stopSelf() with no id.
            // Example: after starts 1 and 2, stopSelf(1) gives 1, which is not lastId 2, so the
            // service stays started because a newer start arrived.
            int id = Math.max(sh.getStopSelfId(), sh.getStopSelfResultId());
            // Resetting here means one stopSelf call is acted on only once across settle passes.
            reset(sh);
            if (id == -1 || id == r.lastId) {
                r.started = false;
                ended |= end(e.getKey(), r);
            }
        }
        return ended;
    }

    private boolean end(String name, Rec r) {
        // Ends only a service that is neither started nor bound. A null from remove means it
        // already ended, so onDestroy runs at most once per Rec.
        if (r.started || !r.conns.isEmpty() || running.remove(name) == null) return false;
        r.s.onDestroy();
        return true;
    }

    ComponentName start(Intent i) {
        String n = resolve(i);
        if (n == null) return null;
        // Copied because delivery waits for the main looper and the caller could change its intent
        // in the meantime.
        Intent copy = new Intent(i);
        main.post(() -> {
            Rec r = rec(n, copy);
            r.started = true;
            // Start ids count up from 1 for each service instance, since a new Rec starts with
            // lastId 0.
            r.s.onStartCommand(copy, 0, ++r.lastId);
        });
        // The component is returned at once, before the service has run.
        return new ComponentName(app, n);
    }

    boolean stop(Intent i) {
        String n = resolve(i);
        if (n == null) return false;
        main.post(() -> {
            Rec r = running.get(n);
            if (r != null) { r.started = false; end(n, r); }
        });
        // Answers from the state when the call is made, before the posted stop runs. It is true if
        // the service was running then.
        return running.containsKey(n);
    }

    boolean bind(Intent i, ServiceConnection c) {
        String n = resolve(i);
        if (n == null) return false;
        Intent copy = new Intent(i);
        // Recorded immediately, so an unbind made before the posted bind runs cancels it.
        conns.put(c, n);
        main.post(() -> {
            // Skips the connection if it was unbound, or bound to another service, before this
            // ran.
            if (!n.equals(conns.get(c))) return;
            Rec r = rec(n, copy);
            r.conns.add(c);
            Intent.FilterComparison key = new Intent.FilterComparison(copy);
            if (!r.binders.containsKey(key)) r.binders.put(key, r.s.onBind(copy));
            IBinder b = r.binders.get(key);
            // A null binder from onBind leads to onNullBinding instead of onServiceConnected.
            if (b != null) c.onServiceConnected(new ComponentName(app, n), b); else c.onNullBinding(new ComponentName(app, n));
        });
        return true;
    }

    void unbind(ServiceConnection c) {
        String n = conns.remove(c);
        if (n == null) throw new IllegalArgumentException("Service not registered: " + c);
        main.post(() -> {
            Rec r = running.get(n);
            // Only removing the last connection calls onUnbind, once per cached intent. It also
            // clears the binders, so a later bind calls onBind again.
            if (r == null || !r.conns.remove(c) || !r.conns.isEmpty()) return;
            for (Intent.FilterComparison k : r.binders.keySet()) r.s.onUnbind(k.getIntent());
            r.binders.clear();
            end(n, r);
        });
    }

    /** Hands service calls to this test's Host; without one Robolectric's default. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Phone extends ShadowContextImpl {
        private static Host host() {
            // The application check stops a Host left over from a previous test, whose app is
            // gone, from receiving calls.
            return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
        }

        @Implementation @Override protected ComponentName startService(Intent i) {
            // The superclass still runs, so Robolectric's own record of started intents is kept.
            // Only its return value is replaced.
            ComponentName c = super.startService(i);
            return host() == null ? c : host().start(i);
        }

        @Implementation @Override protected boolean stopService(Intent i) {
            boolean b = super.stopService(i);
            return host() == null ? b : host().stop(i);
        }

        @Implementation @Override protected boolean bindService(Intent i, ServiceConnection c, int flags) {
            if (host() == null) return super.bindService(i, c, flags);
            // Skips the superclass binding but still runs its intent validation, so an intent the
            // default would reject still fails.
            validateServiceIntent(i);
            return host().bind(i, c);
        }

        @Implementation @Override protected void unbindService(ServiceConnection c) {
            if (host() == null) super.unbindService(c);
            else host().unbind(c);
        }
    }
}
