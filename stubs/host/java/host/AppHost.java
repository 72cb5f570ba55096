package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.util.CloudStorage;

import backend.Backend;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone and its user while the app runs under Robolectric: starts the backend
 * replacement, launches the manifest's launcher activity with the app's own Application on a
 * 720x1280 display, follows the activities the app starts (pausing, stopping, resuming and
 * destroying them as a phone does), runs the services it starts (an IntentService's work on its
 * worker thread), gives shown TextureViews their surface, answers its permission requests,
 * its document picks and camera captures, plays the page script of a WebView's JavaScript bridge,
 * and plays a steps file, one step a line (see the README's "Start"). Screenshots and the texts on
 * screen, with what the phone showed outside the window (toasts, snackbars, notifications, text
 * messages, intents handed to other apps), go to the output folder. Run by ./run-app (system
 * properties host.steps and host.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostRetriever.class)
public class AppHost {
    private static final int WIDTH = 720, HEIGHT = 1280;
    private static final Set<String> PICKS = Set.of(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK);
    private static final Set<String> CAPTURES = Set.of(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();
    /** What the phone showed outside the app's window since the last shot (the player's requests come from its own threads). */
    private final List<String> outside = new CopyOnWriteArrayList<>();
    private final List<IntentService> services = new ArrayList<>();
    private final Set<Object> seen = new HashSet<>();
    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private Activity asker;
    private ShadowActivity.IntentForResult asked;
    private String[] answer;
    private StatusBarNotification latest;
    private String sms = "";
    private boolean deny;
    private int toasts, dayTaps;
    private Backend backend;
    private File out, steps;

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("host.out", "out"));
        out.mkdirs();
        steps = new File(System.getProperty("host.steps")).getAbsoluteFile();
        int port = Integer.getInteger("backend.port", 18080);
        backend = Backend.start(port);
        com.zennolix.networkOperations.ApiClient.baseUrl = "http://127.0.0.1:" + port + "/";
        CloudStorage.getS3Client(app).setEndpoint("http://127.0.0.1:" + port + "/s3");
        HostMedia.install();
        installOtherApps();
        watchMedia();
        try {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
            List<String> lines = Files.readAllLines(steps.toPath());
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("step " + (n + 1) + ": " + line);
                step(line);
                settle(300);
            }
        } finally {
            backend.stop();
        }
    }

    /** The phone's other apps: a browser, viewer, dialer, share target, camera and document picker, so the app's resolveActivity checks find one. */
    private void installOtherApps() throws IntentFilter.MalformedMimeTypeException {
        ComponentName other = new ComponentName("host.apps", "host.apps.Other");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        for (int kind = 0; kind < 4; kind++) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_DIAL, Intent.ACTION_CALL,
                    MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK}) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            if ((kind & 1) != 0) for (String scheme : new String[]{"http", "https", "file", "content", "market", "tel"}) filter.addDataScheme(scheme);
            if ((kind & 2) != 0) filter.addDataType("*/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        }
    }

    /** Notes each video or audio file the phone requests over the network (a player streaming it), with no proxy between. */
    private void watchMedia() {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String type = URLConnection.guessContentTypeFromName(uri.getPath());
                String line = "media requested by " + Thread.currentThread().getName() + ": " + uri;
                if (type != null && (type.startsWith("video/") || type.startsWith("audio/")) && !outside.contains(line)) outside.add(line);
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
    }

    /** Starts an activity of the app as a phone does: the shown one pauses, the new one comes up, the old one stops (and is destroyed when finishing or when the task is cleared). */
    private void start(Intent intent, boolean clearTask) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        List<ActivityController<? extends Activity>> old = new ArrayList<>(stack);
        if (!old.isEmpty()) old.get(0).pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, delivered(intent)).setup();
        for (ActivityController<? extends Activity> c : old) {
            if (c == old.get(0)) c.stop();
            if (clearTask || c.get().isFinishing()) close(c);
        }
        stack.push(next);
    }

    /** The intent as the system hands it over: through a parcel, so the two screens share no objects. */
    public static Intent delivered(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private void close(ActivityController<? extends Activity> c) {
        stack.remove(c);
        forResult.remove(c.get());
        try {
            c.destroy();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper for about this long, with real time passing for requests, and plays the phone's part meanwhile. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                // As on a phone: the work runs on the service's worker thread, and what it posts to the main thread comes back as the looper runs
                Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
                IntentService started = Robolectric.buildIntentService(type, service).create().get();
                services.add(started);
                started.onStartCommand(service, 0, 1);
            }
            services.removeIf(s -> {
                if (!shadowOf(s).isStoppedBySelf()) return false;
                s.onDestroy();
                return true;
            });
            showSurfaces();
            playPages();
            notice();
            frame();
        }
    }

    /** Gives each shown TextureView with a listener its surface, as the phone's display does once the view is shown. */
    private void showSurfaces() {
        for (View view : all(top().getWindow().getDecorView(), TextureView.class)) {
            TextureView texture = (TextureView) view;
            if (texture.isAvailable() || texture.getSurfaceTextureListener() == null || !visible(texture)) continue;
            SurfaceTexture surface = new SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
    }

    /** Follows started and finished activities, answers permission requests and hands other intents to the phone's other apps. */
    private void follow() throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            ComponentName target = intent.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] grants = new int[names.length];
                java.util.Arrays.fill(grants, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                if (!deny) shadowOf(app).grantPermissions(names);
                deny = false;
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
            } else if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                outside.add("intent to another app: " + describe(intent));
                if (next.requestCode >= 0 && (PICKS.contains(intent.getAction()) || CAPTURES.contains(intent.getAction()))) {
                    asker = top();
                    asked = next;
                    if (answer != null) answer(answer[0], answer[1]);
                }
            } else {
                if (next.requestCode >= 0) forResult.put(top(), next);
                start(intent, (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause();
            ShadowActivity.IntentForResult started = forResult.remove(top());
            if (started != null) {
                shadowOf(top()).receiveResult(started.intent, shadowOf(done.get()).getResultCode(), delivered(shadowOf(done.get()).getResultIntent()));
            }
            stack.peek().restart().resume();
            done.stop();
            close(done);
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) return describe(intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        String text = intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "") + (intent.getType() != null ? " " + intent.getType() : "");
        if (intent.hasExtra(Intent.EXTRA_STREAM)) text += " " + intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.hasExtra(Intent.EXTRA_TEXT) ? text + " " + intent.getStringExtra(Intent.EXTRA_TEXT) : text;
    }

    /** Notes what the phone shows outside the window: toasts, snackbars, notifications and text messages. */
    private void notice() {
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) outside.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        int bar = app.getResources().getIdentifier("snackbar_text", "id", app.getPackageName());
        for (View window : windows()) {
            View text = window.findViewById(bar);
            if (text instanceof TextView && text.isShown() && seen.add(text)) outside.add("snackbar: " + ((TextView) text).getText());
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (!seen.add(n)) continue;
            latest = posted;
            outside.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (JSONObject message : backend.store().list("sms")) {
            if (!seen.add(message)) continue;
            sms = message.optString("text");
            outside.add("text message to " + message.optString("to") + ": " + sms);
        }
    }

    /** Plays the browser's part for each page a WebView of the top activity loaded: its script's calls of the app's JavaScript bridges. */
    private void playPages() {
        for (View view : all(top().getWindow().getDecorView(), WebView.class)) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null || !seen.add(System.identityHashCode(web) + url)) continue;
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            new Thread(() -> runScript(web, url), "JavaBridge").start();
        }
    }

    private void runScript(WebView web, String url) {
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher script = Pattern.compile("(?s)<script[^>]*>(.*?)</script>").matcher(page);
            while (script.find()) {
                Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\(([^)]*)\\)").matcher(script.group(1));
                while (call.find()) {
                    Object bridge = shadowOf(web).getJavascriptInterface(call.group(1));
                    if (bridge != null) callBridge(bridge, call.group(2), call.group(3));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Calls the bridge's @JavascriptInterface method with the script's literal arguments, as a WebView does on its bridge thread. */
    private static void callBridge(Object bridge, String name, String arguments) throws Exception {
        List<String> values = new ArrayList<>();
        Matcher literal = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,\\s]+)").matcher(arguments);
        while (literal.find()) values.add(literal.group(3) != null ? literal.group(3) : literal.group(1) != null ? literal.group(1) : literal.group(2));
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class) || method.getParameterCount() != values.size()) continue;
            Object[] args = new Object[values.size()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String v = values.get(i);
                args[i] = type == int.class ? Integer.valueOf(v) : type == long.class ? Long.valueOf(v) : type == double.class ? Double.valueOf(v)
                        : type == boolean.class ? Boolean.valueOf(v) : v;
            }
            method.invoke(bridge, args);
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "type":
                ((TextView) need(words[1])).setText(words.length > 2 ? words[2].replace("{sms}", code(sms)) : "");
                break;
            case "click":
                String target = line.substring(6).trim();
                View view = find(target);
                if (view != null) tap(view);
                else if (!clickMenuItem(target)) throw new IllegalStateException("no view or menu item '" + target + "' on " + where());
                break;
            case "back":
                back();
                break;
            case "nav":
                nav();
                break;
            case "swipe":
                List<View> pagers = all(activityWindow(), ViewPager.class);
                pagers.removeIf(p -> !visible(p));
                if (pagers.isEmpty()) throw new IllegalStateException("no pager shown on " + top().getClass().getSimpleName());
                ViewPager pager = (ViewPager) pagers.get(pagers.size() - 1);
                pager.setCurrentItem(pager.getCurrentItem() + (words[1].equals("left") ? 1 : -1), true);
                break;
            case "date":
                date(LocalDate.parse(words[1]));
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "background":
                ActivityController<? extends Activity> shown = stack.peek();
                shown.pause().stop();
                settle(500);
                shown.restart().resume();
                break;
            case "relaunch":
                stack.peek().pause();
                stack.peek().stop();
                while (!stack.isEmpty()) close(stack.peek());
                start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
                break;
            case "notification":
                if (latest == null) throw new IllegalStateException("no notification posted");
                latest.getNotification().contentIntent.send();
                if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) app.getSystemService(NotificationManager.class).cancel(latest.getTag(), latest.getId());
                break;
            case "pick":
            case "camera":
                answer(words[0], new File(steps.getParentFile(), words[1]).getPath());
                break;
            case "deny":
                deny = true;
                break;
            case "location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setTime(System.currentTimeMillis());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "release":
                backend.store().object("app").put("min_version_code", Integer.parseInt(words[1]))
                        .put("update_code", words.length > 2 ? Integer.parseInt(words[2]) : 112);
                break;
            case "push":
                push(line.substring(5).trim());
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** The last group of digits in a text message (the code a user reads and types). */
    private static String code(String message) {
        Matcher digits = Pattern.compile("\\d{4,}").matcher(message);
        String found = "";
        while (digits.find()) found = digits.group();
        return found;
    }

    /**
     * Answers the pending pick with a copy of the file in the phone's Download folder, indexed in
     * its media store, or the pending capture by writing the picture where the app asked (or into
     * DCIM, returned as the data URI); with nothing pending, the answer waits for the app to ask.
     */
    private void answer(String kind, String path) throws Exception {
        boolean capture = asked != null && CAPTURES.contains(asked.intent.getAction());
        if (asked == null || capture != kind.equals("camera")) {
            answer = new String[]{kind, path};
            return;
        }
        File file = new File(path);
        Intent result = new Intent();
        Uri output = capture ? asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class) : null;
        if (output != null) {
            try (OutputStream to = app.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), to);
            }
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(capture ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File copy = new File(folder, capture ? "IMG_" + System.currentTimeMillis() + path.substring(path.lastIndexOf('.')) : file.getName());
            try (OutputStream to = new FileOutputStream(copy)) {
                Files.copy(file.toPath(), to);
            }
            result.setData(capture ? Uri.fromFile(copy) : HostMedia.add(copy)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ShadowActivity.IntentForResult request = asked;
        asked = null;
        answer = null;
        shadowOf(asker).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private void push(String pairs) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (String pair : pairs.split("\\s+")) {
            int eq = pair.indexOf('=');
            data.put(pair.substring(0, eq), pair.substring(eq + 1).replace('_', ' '));
        }
        Class<?> messageClass = Class.forName("com.google.firebase.messaging.RemoteMessage");
        Object builder = Class.forName("com.google.firebase.messaging.RemoteMessage$Builder").getConstructor(String.class).newInstance("host@push");
        builder.getClass().getMethod("setData", Map.class).invoke(builder, data);
        Object message = builder.getClass().getMethod("build").invoke(builder);
        Class<? extends Service> service = Class.forName("com.zennolix.notification.UDTFirebaseMessagingService").asSubclass(Service.class);
        Service instance = Robolectric.setupService(service);
        service.getMethod("onMessageReceived", messageClass).invoke(instance, message);
    }

    /** Back: cancels a pending pick or capture, else the topmost popup or dialog takes the key, else the activity. */
    private void back() throws Exception {
        if (asked != null) {
            ShadowActivity.IntentForResult request = asked;
            asked = null;
            shadowOf(asker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        View window = windows().get(0);
        if (window == top().getWindow().getDecorView()) {
            top().onBackPressed();
        } else {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Taps the toolbar's navigation button (the side menu's toggle, or up). */
    private void nav() {
        for (View view : all(activityWindow(), View.class)) {
            Object icon = view instanceof Toolbar ? ((Toolbar) view).getNavigationIcon()
                    : view instanceof android.widget.Toolbar ? ((android.widget.Toolbar) view).getNavigationIcon() : null;
            if (icon == null) continue;
            for (View button : all(view, ImageButton.class)) {
                if (((ImageButton) button).getDrawable() == icon) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("no navigation button on " + top().getClass().getSimpleName());
    }

    /**
     * Sets the shown date picker or calendar to the day, as a user's taps do, and confirms it (a
     * range calendar after its second day); a day the picker does not offer (before its minimum
     * or after its maximum) fails the step.
     */
    private void date(LocalDate day) {
        for (View window : tappable()) {
            List<View> pickers = all(window, DatePicker.class);
            List<View> calendars = all(window, MaterialCalendarView.class);
            if (!pickers.isEmpty()) {
                DatePicker picker = (DatePicker) pickers.get(0);
                offered(day, localDay(picker.getMinDate()), localDay(picker.getMaxDate()));
                picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            } else if (!calendars.isEmpty()) {
                MaterialCalendarView calendar = (MaterialCalendarView) calendars.get(0);
                offered(day, localDay(calendar.getMinimumDate()), localDay(calendar.getMaximumDate()));
                CalendarDay chosen = CalendarDay.from(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
                calendar.setCurrentDate(chosen);
                ReflectionHelpers.callInstanceMethod(calendar, "onDateClicked", ReflectionHelpers.ClassParameter.from(CalendarDay.class, chosen),
                        ReflectionHelpers.ClassParameter.from(boolean.class, true));
                if (calendar.getSelectionMode() == MaterialCalendarView.SELECTION_MODE_RANGE && ++dayTaps % 2 == 1) return;
            } else {
                continue;
            }
            View ok = window.findViewById(android.R.id.button1);
            if (ok != null && ok.isShown()) ok.performClick();
            return;
        }
        throw new IllegalStateException("no date picker or calendar shown on " + where());
    }

    private static LocalDate localDay(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate localDay(CalendarDay day) {
        return day == null ? null : LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay());
    }

    private static void offered(LocalDate day, LocalDate min, LocalDate max) {
        if ((min != null && day.isBefore(min)) || (max != null && day.isAfter(max))) {
            throw new IllegalStateException("the shown picker does not offer " + day + ": its days run from " + (min != null ? min : "any day") + " to " + (max != null ? max : "any day"));
        }
    }

    /**
     * A tap: the view's own click, or the item click of the list it is a row of (a spinner opens);
     * a view that is not enabled takes no tap, as on a phone, so tapping one fails the step.
     */
    private void tap(View view) {
        System.out.println("  tap " + name(view));
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || !(v.getParent() instanceof View)) {
                if (!v.isEnabled()) throw new IllegalStateException(name(v) + " on " + where() + " is not enabled and takes no tap");
                v.performClick();
                return;
            }
        }
    }

    /** The view's class, id name and text, as the run's log and messages name it. */
    private static String name(View view) {
        return view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceName(view.getId()) : "")
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }

    /**
     * The app's shown windows in the order a tap reaches them: popup menus and list popups, then
     * dialogs and bottom sheets (latest first), then the top activity.
     */
    private List<View> windows() {
        View decor = top().getWindow().getDecorView();
        IBinder task = top().getWindow().getAttributes().token;
        List<View> popups = new ArrayList<>(), dialogs = new ArrayList<>(), shown = new ArrayList<>();
        Set<IBinder> ours = new HashSet<>();
        ours.add(decor.getWindowToken());
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = views.size() - 1; i >= 0; i--) {
            View root = views.get(i);
            if (root == decor || !root.isShown() || !(root.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                popups.add(root);
            } else if (params.token == task) {
                dialogs.add(root);
                ours.add(root.getWindowToken());
            }
        }
        for (View popup : popups) if (ours.contains(((WindowManager.LayoutParams) popup.getLayoutParams()).token)) shown.add(popup);
        shown.addAll(dialogs);
        shown.add(decor);
        return shown;
    }

    /**
     * The windows a tap reaches, in that order: popups, then the latest dialog or bottom sheet,
     * which takes every tap while it shows (unless it lets touches outside through), else the
     * activity.
     */
    private List<View> tappable() {
        List<View> reach = new ArrayList<>();
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            reach.add(window);
            boolean popup = params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
            if (!popup && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) break;
        }
        return reach;
    }

    /** The top activity's window, which a tap reaches only while no dialog or bottom sheet shows over it. */
    private View activityWindow() {
        View decor = top().getWindow().getDecorView();
        if (!tappable().contains(decor)) throw new IllegalStateException("a dialog or bottom sheet over " + top().getClass().getSimpleName() + " takes the taps");
        return decor;
    }

    /** The top activity's name, and the dialog or bottom sheet over it that takes the taps. */
    private String where() {
        String name = top().getClass().getSimpleName();
        return tappable().contains(top().getWindow().getDecorView()) ? name : "the dialog or bottom sheet shown over " + name;
    }

    private View need(String target) {
        View view = find(target);
        if (view == null) throw new IllegalStateException("no view '" + target + "' on " + where());
        return view;
    }

    /**
     * The first shown view by id name (the app's, then Android's; "name#n" is the n-th shown view
     * with that id, counted down the window), else by its exact visible text, else by text that
     * contains the words, each across the windows a tap reaches, views inside the window before
     * shown ones scrolled out of it (a tab off the strip); then rows that come into view as a user
     * scrolls the shown lists down, the topmost list first.
     */
    private View find(String target) {
        View found = look(target);
        List<View> windows = tappable();
        for (int w = 0; w < windows.size() && found == null; w++) {
            List<View> lists = all(windows.get(w), ViewGroup.class);
            for (int i = lists.size() - 1; i >= 0 && found == null; i--) {
                View list = lists.get(i);
                while (found == null && visible(list) && list.canScrollVertically(1)) {
                    if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(list.getHeight() * 3 / 4);
                    else list.scrollBy(0, list.getHeight() * 3 / 4);
                    shadowOf(Looper.getMainLooper()).idle();
                    found = look(target);
                }
            }
        }
        return found;
    }

    private View look(String target) {
        List<View> windows = tappable();
        Matcher numbered = Pattern.compile("(\\w+)#(\\d+)").matcher(target);
        String name = numbered.matches() ? numbered.group(1) : target;
        int[] ids = {app.getResources().getIdentifier(name, "id", app.getPackageName()), app.getResources().getIdentifier(name, "id", "android")};
        int n = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        for (int kind = 0; kind < 3; kind++) {
            for (boolean inWindow : new boolean[]{true, false}) {
                for (int id : kind == 0 ? ids : new int[]{0}) {
                    for (View window : windows) {
                        boolean exact = kind == 1;
                        List<View> found = new ArrayList<>();
                        if (kind == 0 && id != 0) shown(window, v -> v.getId() == id, inWindow, found);
                        else if (kind > 0) shown(window, v -> v instanceof TextView && matches(((TextView) v).getText().toString().trim(), target, exact), inWindow, found);
                        if (found.size() >= (kind == 0 ? n : 1)) return found.get(kind == 0 ? n - 1 : 0);
                    }
                }
            }
        }
        return null;
    }

    private static boolean matches(String shown, String target, boolean exact) {
        return exact ? shown.equalsIgnoreCase(target) : shown.toLowerCase().contains(target.toLowerCase());
    }

    /** Shown and inside the window, so not on a pager's page beside the current one. */
    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Adds the shown views that pass the test to found, parents before children. */
    private static void shown(View view, java.util.function.Predicate<View> test, boolean inWindow, List<View> found) {
        if (inWindow ? !visible(view) : !view.isShown()) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), test, inWindow, found);
        }
    }

    /** The views of this type in the tree, parents before children. */
    private static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private boolean clickMenuItem(String title) {
        if (!tappable().contains(top().getWindow().getDecorView())) return false;
        for (View bar : all(top().getWindow().getDecorView(), Toolbar.class)) {
            Menu menu = ((Toolbar) bar).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String name = item.getItemId() > 0 ? top().getResources().getResourceEntryName(item.getItemId()) : "";
                if (title.equalsIgnoreCase(String.valueOf(item.getTitle())) || title.equals(name)) return top().onOptionsItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Draws a frame of the screen, as the phone's display does (scrolls and animations that run
     * on drawing move on): the activity with its dialogs and popups drawn over it. A TextureView
     * shows no frame of its stream here, so what lies behind it shows, as on a phone before the
     * stream's first frame.
     */
    private Bitmap frame() {
        List<View> windows = windows();
        screen.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(screen);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (i < windows.size() - 1 && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, WIDTH, HEIGHT), params.x, params.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            for (View texture : all(window, TextureView.class)) {
                // Drawn in software, a TextureView (a hardware layer) goes through a drawing cache that it leaves
                // blank and, being opaque, marks as having no alpha, so its blank pixels (alpha 0) would be copied
                // over what lies behind it; marked as having alpha, the blank cache lets that show through
                texture.buildDrawingCache(true);
                Bitmap cache = texture.getDrawingCache(true);
                if (cache != null) cache.setHasAlpha(true);
            }
            window.draw(canvas);
            canvas.restore();
        }
        return screen;
    }

    /** Saves the screen as name.png and the texts shown, after what the phone showed outside the window, as name.txt. */
    private void shot(String name) throws Exception {
        Bitmap bitmap = frame();
        List<View> windows = windows();
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        for (String line : outside) texts.append(line).append('\n');
        outside.clear();
        for (View window : windows) {
            for (View view : all(window, TextView.class)) {
                TextView field = (TextView) view;
                // As the screen shows it: a password's dots, a caps tab title
                CharSequence text = field.getTransformationMethod() != null
                        ? field.getTransformationMethod().getTransformation(field.getText(), field) : field.getText();
                if (visible(view) && text.length() > 0) texts.append(text).append('\n');
            }
        }
        Files.writeString(new File(out, name + ".txt").toPath(), texts.toString());
    }
}
