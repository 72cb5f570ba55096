package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app here (Robolectric stands in for the device): starts the
 * backend replacement, launches the manifest's launcher activity with the app's own Application,
 * follows the activities the app starts, runs the services it starts, and plays a steps file, one step a line:
 * {@code type <view-id> <text>}, {@code click <view-id or visible text>}, {@code back},
 * {@code wait <ms>}, {@code push <key=value ...>}, {@code shot <name>}. Screenshots and visible
 * texts go to the output folder. Run by ./run-app (system properties host.steps and host.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();
    private File out;

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("host.out", "out"));
        out.mkdirs();
        int port = Integer.getInteger("backend.port", 18080);
        Backend backend = Backend.start(port);
        com.zennolix.networkOperations.ApiClient.baseUrl = "http://127.0.0.1:" + port + "/";
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.zennolix.cmmpsDujana", "com.zennolix.activities.SplashScreen");
            start(launch);
            List<String> lines = Files.readAllLines(new File(System.getProperty("host.steps")).toPath());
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

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    private Activity top() {
        return stack.peek();
    }

    /** Runs the main looper for about this long while requests complete, following started and finished activities. */
    private void settle(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) stack.clear();
                if (!stack.isEmpty() && top().isFinishing()) stack.pop();
                if (next.requestCode >= 0) forResult.put(stack.peek(), next);
                start(next.intent);
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildIntentService(type, service).create().startCommand(0, 1);
            }
            while (stack.size() > 1 && top().isFinishing()) {
                Activity done = stack.pop();
                ShadowActivity.IntentForResult started = forResult.remove(top());
                if (started != null) {
                    shadowOf(top()).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "type":
                View field = find(words[1]);
                ((TextView) field).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                String target = line.substring(6).trim();
                View view = find(target);
                if (view != null) {
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    view.performClick();
                } else if (!clickMenuItem(target)) {
                    throw new IllegalStateException("no view or menu item '" + target + "' on " + top().getClass().getSimpleName());
                }
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                else top().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "push":
                Map<String, String> data = new HashMap<>();
                for (String pair : line.substring(5).trim().split("\\s+")) {
                    int eq = pair.indexOf('=');
                    data.put(pair.substring(0, eq), pair.substring(eq + 1).replace('_', ' '));
                }
                Class<?> messageClass = Class.forName("com.google.firebase.messaging.RemoteMessage");
                Object builder = Class.forName("com.google.firebase.messaging.RemoteMessage$Builder").getConstructor(String.class).newInstance("host@push");
                builder.getClass().getMethod("setData", Map.class).invoke(builder, data);
                Object message = builder.getClass().getMethod("build").invoke(builder);
                @SuppressWarnings("unchecked")
                Class<? extends Service> service = (Class<? extends Service>) Class.forName("com.zennolix.notification.UDTFirebaseMessagingService");
                Service instance = Robolectric.setupService(service);
                service.getMethod("onMessageReceived", messageClass).invoke(instance, message);
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Roots to search: the latest showing dialog first, then the top activity. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /**
     * A shown view by id name, else by its exact visible text, else by text that contains the words;
     * views inside the window first, then shown ones scrolled out of it (a tab off the strip).
     */
    private View find(String target) {
        int id = top().getResources().getIdentifier(target, "id", top().getPackageName());
        for (boolean inWindow : new boolean[]{true, false}) {
            for (View root : roots()) {
                View byId = id != 0 ? root.findViewById(id) : null;
                if (byId != null && (inWindow ? visible(byId) : byId.isShown())) return byId;
            }
            for (boolean exact : new boolean[]{true, false}) {
                for (View root : roots()) {
                    View byText = findText(root, target, exact, inWindow);
                    if (byText != null) return byText;
                }
            }
        }
        return null;
    }

    /** Shown and inside the window, so not on a pager's page beside the current one. */
    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private View findText(View view, String text, boolean exact, boolean inWindow) {
        if (inWindow ? !visible(view) : !view.isShown()) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString().trim();
            if (exact ? shown.equalsIgnoreCase(text) : shown.toLowerCase().contains(text.toLowerCase())) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact, inWindow);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean clickMenuItem(String title) {
        Toolbar toolbar = findToolbar(top().getWindow().getDecorView());
        Menu menu = toolbar != null ? toolbar.getMenu() : null;
        if (menu == null) return false;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String name = top().getResources().getResourceEntryName(item.getItemId());
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle())) || title.equals(name)) {
                return top().onOptionsItemSelected(item);
            }
        }
        return false;
    }

    private Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Saves the top window as name.png and the texts it shows as name.txt. */
    private void shot(String name) throws Exception {
        View root = roots().get(0);
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        for (View r : roots()) collectTexts(r, texts);
        Files.writeString(new File(out, name + ".txt").toPath(), texts.toString());
    }

    private void collectTexts(View view, StringBuilder texts) {
        if (!visible(view)) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) texts.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
