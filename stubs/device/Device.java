package com.velnenor.smartcharger.device;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.miscta.MiscTA;

import vendor.semc.hardware.aidlcharger.ICharger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone: it runs the app under Robolectric on a script of events (one command a
 * line, see the README), starts what the app starts, lets time pass and lets the user tap.
 * Every thing that happens or is shown is one line of output, also kept in {@link #out}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    public static final String PACKAGE = "com.velnenor.smartcharger";
    private static final String HAL_NAME = "vendor.semc.hardware.aidlcharger.ICharger/default";
    private static final int TA_BATTERY_STATISTICS = 0x9BB;

    public final List<String> out = new ArrayList<>();
    private static ChargerHal sHal;
    public ChargerHal hal;
    public Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int level = 50, plugged = 0, temperature = 250, health = BatteryManager.BATTERY_HEALTH_GOOD;
    private int toastsSeen, iddSeen;
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private Map<Integer, String> notifications = new LinkedHashMap<>();
    private String halState = "", state = "";
    private File clockFile;
    private long clockOffsetMs;

    /** Runs the script named by -Ddevice.script. */
    @Test
    public void run() throws Exception {
        String script = System.getProperty("device.script");
        if (script == null) {
            return;
        }
        for (String line : Files.readAllLines(new File(script).toPath())) {
            exec(line);
        }
    }

    private void start() {
        app = RuntimeEnvironment.getApplication();
        // One HAL for the JVM: IAidlChargerWrapper keeps the first one it finds in a static.
        if (sHal == null) {
            sHal = new ChargerHal();
        }
        hal = sHal;
        hal.action = 0;
        hal.offModeEnabled = false;
        hal.offModeStopLevel = 0;
        // Robolectric's ServiceManager.addService keeps nothing; this is its way to add a service.
        ShadowServiceManager.addBinderService(HAL_NAME, ICharger.class, hal);
        ShadowAlarmManager.setAutoSchedule(true);
        // Animations off (as the developer option): each frame here moves the clock, so a sliding
        // switch would run what the app delays past a service it starts meanwhile on a phone.
        ValueAnimator.setDurationScale(0);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        String file = System.getenv("FAKETIME_TIMESTAMP_FILE");
        if (file != null) {
            clockFile = new File(file);
            try {
                String text = new String(Files.readAllBytes(clockFile.toPath()), StandardCharsets.UTF_8).trim();
                clockOffsetMs = Long.parseLong(text.replace("+", "")) * 1000;
            } catch (Exception e) {
                clockOffsetMs = 0;
            }
        }
        iddSeen = Idd.REPORTS.size();
        if (Boolean.getBoolean("device.log")) {
            // The app's own log, for a developer who wants to see why.
            ShadowLog.stream = System.err;
            ShadowLog.setLoggable("BatteryCare", android.util.Log.DEBUG);
        }
        sendBattery();
    }

    /** Runs one script line. */
    public void exec(String line) throws Exception {
        int hash = line.indexOf('#');
        String[] w = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
        if (w[0].isEmpty()) {
            return;
        }
        if (app == null) {
            start();
        }
        print("> " + String.join(" ", w));
        switch (w[0]) {
            case "device":
                ShadowSystemProperties.override("ro.semc.product.device", w[1]);
                break;
            case "build":
                ShadowBuild.setType(w[1]);
                break;
            case "battery":
                level = Integer.parseInt(w[1]);
                if (w.length > 2) plugged = plugType(w[2]);
                if (w.length > 3) temperature = Integer.parseInt(w[3]);
                if (w.length > 4) health = Integer.parseInt(w[4]);
                sendBattery();
                break;
            case "plug":
                plugged = plugType(w[1]);
                sendBattery();
                app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
                break;
            case "unplug":
                plugged = 0;
                sendBattery();
                app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
                break;
            case "boot":
                // Only BOOT_COMPLETED is sent, unlike Android, which sends LOCKED_BOOT_COMPLETED
                // before it.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "screen":
                boolean on = w[1].equals("on");
                // Turning the screen off here leaves the top activity resumed, whereas Android
                // pauses the foreground activity when the screen goes off.
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
                app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            case "wait":
                waitFor(w[1]);
                break;
            case "alarmclock":
                setAlarmClock(w[1]);
                break;
            case "timezone":
                TimeZone.setDefault(TimeZone.getTimeZone(w[1]));
                // The broadcast carries no EXTRA_TIMEZONE, unlike Android's TIMEZONE_CHANGED
                // broadcast, which names the new zone.
                app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
                break;
            case "fuelgauge":
                long seconds = System.currentTimeMillis() / 1000 - Long.parseLong(w[1]) * 86400;
                byte[] unit = new byte[56];
                ByteBuffer.wrap(unit).order(ByteOrder.LITTLE_ENDIAN).putLong(48, seconds);
                MiscTA.write(TA_BATTERY_STATISTICS, unit);
                break;
            case "open":
                Intent open = extras(new Intent().setClassName(PACKAGE, className(w[1])), w, 2);
                launch(open);
                break;
            case "tap":
                tap(line.substring(line.indexOf("tap") + 3).replaceAll("#.*", "").trim());
                break;
            case "pick":
                TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
                String[] hm = w[1].split(":");
                picker.updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
                break;
            case "back":
                Dialog dialog = openDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (top() != null) {
                    top().onBackPressed();
                }
                break;
            case "broadcast":
                app.sendBroadcast(extras(new Intent(w[1]), w, 2));
                break;
            case "query":
                query(w[1]);
                break;
            case "show":
                show();
                break;
            case "shot":
                shot(w[1]);
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + line);
        }
        pump();
        // Each command takes the phone a second, so short delays (such as a UI refresh) run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
    }

    private void print(String text) {
        out.add(text);
        System.out.println(text);
    }

    private static int plugType(String name) {
        switch (name) {
            case "ac": return BatteryManager.BATTERY_PLUGGED_AC;
            case "usb": return BatteryManager.BATTERY_PLUGGED_USB;
            case "wireless": return BatteryManager.BATTERY_PLUGGED_WIRELESS;
            default: return 0;
        }
    }

    /** The sticky battery and USB state, as the phone keeps them. */
    private void sendBattery() {
        hal.plugged = plugged;
        // The battery intent carries only these extras, unlike Android's, which also has voltage,
        // technology and others, so a receiver here gets its default value for those.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : level >= 100 ? BatteryManager.BATTERY_STATUS_FULL
                        : BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", plugged == BatteryManager.BATTERY_PLUGGED_USB));
        app.sendStickyBroadcast(battery);
    }

    private static String className(String name) {
        return name.contains(".") ? name : PACKAGE + "." + name;
    }

    /** Adds key=value words as extras: ints, booleans and strings as they parse. */
    private static Intent extras(Intent intent, String[] w, int from) {
        for (int i = from; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            if (kv[1].matches("-?\\d+")) {
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            } else if (kv[1].equals("true") || kv[1].equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        return intent;
    }

    // ---- time ----

    private void waitFor(String arg) throws Exception {
        long ms;
        if (arg.contains(":")) {
            String[] hm = arg.split(":");
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // The wall clock without the gain of the clock file's rounding, which the move adds again.
            long now = System.currentTimeMillis() - Math.floorMod(-clockOffsetMs, 1000L);
            if (at.getTimeInMillis() <= now) {
                at.add(Calendar.DAY_OF_MONTH, 1);
            }
            ms = at.getTimeInMillis() - now;
        } else {
            long n = Long.parseLong(arg.substring(0, arg.length() - 1));
            char unit = arg.charAt(arg.length() - 1);
            ms = n * (unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : unit == 'm' ? 60000L : 1000L);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            Duration next = main.getNextScheduledTaskTime();
            long target = (next.isZero() || next.toMillis() > end) ? end : next.toMillis();
            long step = Math.max(0, target - SystemClock.uptimeMillis());
            moveWallClock(step);
            main.idleFor(Duration.ofMillis(step));
            pump();
        }
    }

    /**
     * Moves new Date() and Calendar by the same time through libfaketime, where the launcher set
     * it (whole seconds, rounded up; libfaketime reads the file at each call).
     */
    private void moveWallClock(long ms) throws Exception {
        if (clockFile == null || ms == 0) {
            return;
        }
        clockOffsetMs += ms;
        // Written whole and then moved in place, so that libfaketime never reads half a file.
        File next = new File(clockFile.getPath() + ".next");
        Files.write(next.toPath(), ("+" + (clockOffsetMs + 999) / 1000 + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), clockFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private void setAlarmClock(String arg) {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        PendingIntent show = PendingIntent.getBroadcast(app, 0, new Intent("device.ALARM_CLOCK"),
                PendingIntent.FLAG_IMMUTABLE);
        if (arg.equals("off")) {
            am.cancel(show);
        } else {
            String[] hm = arg.split(":");
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            at.set(Calendar.SECOND, 0);
            if (at.getTimeInMillis() <= System.currentTimeMillis()) {
                at.add(Calendar.DAY_OF_MONTH, 1);
            }
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at.getTimeInMillis(), show), show);
        }
        app.sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
    }

    // ---- what the phone runs ----

    /** Runs what is due: loopers, started services and activities, until nothing more happens. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : backgroundLoopers()) {
                shadowOf(looper).idle();
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stopService(classOf(intent));
                busy = true;
            }
            for (Class<?> c : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(c).get()).isStoppedBySelf()) {
                    stopService(c);
                    busy = true;
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                launch(intent);
                busy = true;
            }
            for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
                if (a.get().isFinishing()) {
                    boolean wasTop = a.get() == top();
                    activities.remove(a);
                    print("activity finished: " + a.get().getClass().getSimpleName());
                    a.pause().stop().destroy();
                    if (wasTop && top() != null) {
                        activities.get(activities.size() - 1).resume();
                    }
                    busy = true;
                }
            }
        }
        report();
    }

    /**
     * The loopers of the app's own threads (IntentServices) that still run, those that have not
     * begun to loop yet too, without those that quit.
     */
    private static List<Looper> backgroundLoopers() {
        List<Looper> loopers = new ArrayList<>();
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            Looper looper = threads[i] instanceof HandlerThread ? ((HandlerThread) threads[i]).getLooper() : null;
            if (looper != null && !ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) {
                loopers.add(looper);
            }
        }
        return loopers;
    }

    private Class<?> classOf(Intent intent) {
        try {
            ComponentName c = intent.getComponent();
            if (c == null) {
                c = intent.resolveActivity(app.getPackageManager());
            }
            return c == null ? null : Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<? extends Service> c = (Class<? extends Service>) classOf(intent);
        if (c == null) {
            print("service not found: " + intent);
            return;
        }
        ServiceController<? extends Service> s = services.get(c);
        List<ShadowApplication.Wrapper> created = new ArrayList<>();
        Map<String, Intent> held = new LinkedHashMap<>();
        if (s == null) {
            // A phone hands sticky broadcasts to receivers registered in onCreate after
            // onStartCommand, where Robolectric hands them on at once: hold them back till then,
            // with what is due run first, as create() runs what is due too. The app's own threads
            // wait meanwhile, so that they still find the battery's sticky broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            List<Looper> paused = backgroundLoopers();
            for (Looper looper : paused) {
                shadowOf(looper).pause();
            }
            Map<String, Intent> sticky = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            held.putAll(sticky);
            sticky.clear();
            List<ShadowApplication.Wrapper> before = shadowOf(app).getRegisteredReceivers();
            s = Robolectric.buildService(c, intent).create();
            sticky.putAll(held);
            for (Looper looper : paused) {
                shadowOf(looper).unPause();
            }
            created.addAll(shadowOf(app).getRegisteredReceivers());
            created.removeAll(before);
            services.put(c, s);
            print("service started: " + c.getSimpleName());
        }
        s.withIntent(intent).startCommand(0, 1);
        for (ShadowApplication.Wrapper w : created) {
            for (Intent sticky : held.values()) {
                if (w.intentFilter.hasAction(sticky.getAction())) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (shadowOf(app).getRegisteredReceivers().contains(w)) {
                            w.broadcastReceiver.onReceive(w.context, sticky);
                        }
                    });
                }
            }
        }
    }

    private void stopService(Class<?> c) {
        ServiceController<? extends Service> s = services.remove(c);
        if (s != null) {
            s.destroy();
            print("service stopped: " + c.getSimpleName());
        }
    }

    /** Whether a service of the class runs now. */
    public boolean isRunning(Class<?> c) {
        return services.containsKey(c);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        Class<? extends Activity> c = (Class<? extends Activity>) classOf(intent);
        if (c == null) {
            print("activity not found: " + intent);
            return;
        }
        if (top() != null) {
            // The covered activity is only paused, not stopped, unlike Android, which also stops
            // an activity that a new full-screen one covers.
            activities.get(activities.size() - 1).pause();
        }
        print("activity started: " + c.getSimpleName());
        ActivityController<? extends Activity> a = Robolectric.buildActivity(c, intent);
        activities.add(a);
        a.setup();
    }

    /** The activity on top, or null. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The newest dialog still showing, or null. */
    public Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    // ---- the user ----

    private void tap(String text) throws Exception {
        Dialog dialog = openDialog();
        if (dialog != null) {
            if (clickText(dialog.getWindow().getDecorView(), text)) return;
        } else if (top() != null) {
            if (clickText(top().getWindow().getDecorView(), text)) return;
            RoboMenu menu = new RoboMenu(top());
            // onPrepareOptionsMenu is never called here, unlike Android, which calls it before the
            // menu shows, so items hidden there can still be tapped.
            top().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (text.contentEquals(menu.getItem(i).getTitle())) {
                    top().onOptionsItemSelected(menu.getItem(i));
                    return;
                }
            }
        }
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            Notification.Action[] actions = sbn.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (text.contentEquals(actions[i].title)) {
                    actions[i].actionIntent.send();
                    return;
                }
            }
        }
        throw new IllegalStateException("Nothing shows \"" + text + "\"");
    }

    /** Clicks the view that shows the text: a list row through its list, else the view or its clickable parent. */
    private static boolean clickText(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            return false;
        }
        for (View v = found; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return true;
            }
            if (v.isClickable()) {
                v.performClick();
                return true;
            }
        }
        return found.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- what the phone shows ----

    private NotificationManager notificationManager() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Prints what changed: dialogs, toasts, notifications, the charger HAL, Idd reports, the state. */
    private void report() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && dialogsSeen.add(d)) {
                print("dialog: " + texts(d.getWindow().getDecorView()));
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            print("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        Map<Integer, String> now = new LinkedHashMap<>();
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            now.put(sbn.getId(), describe(sbn.getNotification()));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notifications.get(e.getKey()))) {
                print("notification " + e.getKey() + ": " + e.getValue());
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " gone");
            }
        }
        notifications = now;
        if (!hal.toString().equals(halState)) {
            halState = hal.toString();
            print(halState);
        }
        String s = "smartChargeState " + state();
        if (!s.equals(state)) {
            state = s;
            print(s);
        }
    }

    /** The stored session state of SmartChargeService. */
    public int state() {
        return app.getSharedPreferences("SmartChargeData", 0).getInt("smartChargeState", 0);
    }

    private static String describe(Notification n) {
        StringBuilder b = new StringBuilder();
        b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            b.append(" [").append(n.actions[i].title).append("]");
        }
        return b.toString();
    }

    /** The texts a view tree shows, in order, with the state of switches and check boxes. */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString().trim();
    }

    private static void collect(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(" \"").append(((TextView) view).getText()).append('"');
            if (!view.isEnabled()) b.append("(off)");
        }
        if (view instanceof Checkable) {
            b.append(((Checkable) view).isChecked() ? "[x]" : "[ ]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), b);
            }
        }
    }

    private void show() {
        Activity top = top();
        print("screen: " + (top == null ? "(home)" : top.getClass().getSimpleName() + " "
                + texts(top.getWindow().getDecorView())));
        Dialog dialog = openDialog();
        if (dialog != null) {
            print("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            print("notification " + sbn.getId() + ": " + describe(sbn.getNotification()));
        }
        print(hal.toString());
        for (; iddSeen < Idd.REPORTS.size(); iddSeen++) {
            print("idd: " + Idd.REPORTS.get(iddSeen));
        }
        print("smartChargeState " + state());
    }

    private void query(String uri) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            if (c == null) {
                print("query: no cursor");
                return;
            }
            print("query: " + String.join(",", c.getColumnNames()) + " (" + c.getCount() + " rows)");
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
                }
                print("  " + String.join(",", row));
            }
        }
    }

    private void shot(String file) throws Exception {
        Dialog dialog = openDialog();
        if (dialog == null && top() == null) {
            print("shot: no screen to draw (home)");
            return;
        }
        View view = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        print("shot: " + file);
    }
}
