/*
 * Robolectric test that runs the whole app from a script and prints what changes after each step.
 * run starts ServerStandIn, advertises a MonitorDeviceStandIn and launches MainActivity, then
 * sends each script line to phone or callFromJS and follows it with settle and report. settle
 * plays the activity manager over the shared stack of ActivityControllers, whose last entry is the
 * top screen. report prints only what is new since the previous report, using the counters, the
 * last dialog and the text map kept as fields. main runs the same test through JUnitCore.
 */
package com.obradex.pie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.obradex.pie.view.start.MainActivity;
import com.obradex.standin.MonitorDeviceStandIn;
import com.obradex.standin.ServerStandIn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: plays the Android host (Robolectric) and the JavaScript side. It starts MyApplication and
 * MainActivity, the server stand-ins, then for each line `<Module> <method> <args...>` of the file named by
 * -Dapp.input calls that @ReactMethod on the module the app's ReactNativeHost created, and prints the
 * activity on top, new toasts and dialogs, the events emitted to JS, the callback and promise values and the
 * changed texts of the top screen. Lines `phone <verb> ...` play the phone instead (see phone()): taps, the
 * monitor stand-in it advertises, the speech service, the location providers and the network.
 */
public class AppExample {

    /**
     * Each failure's trace goes to standard error, and the exit code is 0 only when the test
     * passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric uses the three shadow classes from MonitorDeviceStandIn in place of the classes
     * they shadow for this test.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {MonitorDeviceStandIn.RadioShadow.class, MonitorDeviceStandIn.DeviceShadow.class,
            MonitorDeviceStandIn.SocketShadow.class})
    public static class Start {
        /** The version the server stand-in publishes, newer than the manifest's, so the start meets the update. */
        private static final String LATEST_VERSION = "1.1.0";
        // Action of the intent an activity starts when asking for runtime permissions; settle
        // skips it because answerPermissions answers the request itself.
        private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
        // Controllers in launch order; the last one is the screen on top.
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        // Compared by identity, so each request is answered once even though
        // getLastRequestedPermission keeps returning the same object.
        private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // A copy-on-write list lets callbacks invoked on another thread add replies while report
        // removes them.
        private final List<String> jsReplies = new CopyOnWriteArrayList<>();
        private ReactContext reactContext;
        // Number of emitted JS events already printed.
        private int eventsSeen;
        // Number of shown toasts already printed.
        private int toastsSeen;
        private AlertDialog lastDialog;
        private MonitorDeviceStandIn monitor;
        // Last printed text per view; weak keys let views of destroyed screens be collected.
        private final Map<View, String> texts = new WeakHashMap<>();

        @Test
        public void run() throws Exception {
            // ServerStandIn is started and given its version before MainActivity launches, so the
            // update check made during the start already sees LATEST_VERSION.
            ServerStandIn.start();
            ServerStandIn.setLatestVersion(LATEST_VERSION, false);
            System.out.println("server stand-in: latest version " + LATEST_VERSION);
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            monitor = new MonitorDeviceStandIn("LMTP-A1", "00:11:22:33:44:01");
            monitor.advertise();
            System.out.println("monitor stand-in: LMTP-A1 00:11:22:33:44:01");
            // Every media source reports a 60000 ms duration and prepares with no delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The same launcher intent the home screen would send; launch also pushes its
            // controller onto stack.
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class));
            // Relies on the React context existing once MainActivity is set up; a null here would
            // fail the loop below.
            reactContext = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                    .getCurrentReactContext();
            for (NativeModule module : reactContext.getNativeModules()) {
                System.out.println("native module: " + module.getName());
            }
            // Each round sleeps at least 50 ms, so the start gets at least two seconds before the
            // first report.
            settle(40);
            report();

            // Without -Dapp.input the path is null and opening it throws, failing the test.
            String input = System.getProperty("app.input");
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(input),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without a report.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                List<String> tokens = tokenize(line);
                // The line was non-empty after trimming, so tokenize yields at least one token.
                if ("phone".equals(tokens.get(0))) {
                    phone(tokens);
                } else {
                    callFromJS(tokens);
                }
                settle(10);
                report();
            }
            reader.close();
        }

        /** Plays the phone: tap, monitor, hear, location or network (see README). */
        private void phone(List<String> t) {
            Application app = RuntimeEnvironment.getApplication();
            // A bare "phone" line gives an empty verb and ends in the unknown-line message.
            String verb = t.size() > 1 ? t.get(1) : "";
            try {
                if ("tap".equals(verb)) {
                    // The optional count picks among matching views, starting at 1.
                    tap(app, t.get(2), t.size() > 3 ? Integer.parseInt(t.get(3)) : 1);
                } else if ("monitor".equals(verb)) {
                    int[] r = new int[6];
                    for (int i = 0; i < 6; i++) {
                        // Five numbers are required; a sixth, the repeat count, defaults to 1.
                        // Example: "phone monitor 1 2 3 4 5" has 7 tokens and sends once; adding
                        // "3" gives 8 tokens and sends three times. Fewer numbers throw and the
                        // error is printed.
                        r[i] = i < 5 || t.size() > 7 ? Integer.parseInt(t.get(i + 2)) : 1;
                    }
                    for (int i = 0; i < r[5]; i++) {
                        // Each send carries a zero-filled array of 125 shorts.
                        monitor.send(r[0], r[1], r[2], r[3], r[4], new short[125]);
                        settle(10);    // about 500 ms
                    }
                } else if ("hear".equals(verb)) {
                    // Uses the most recently created recognizer; if the app never made one, the
                    // shadow call throws and the error is printed.
                    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
                    if (t.size() > 2) {
                        Bundle results = new Bundle();
                        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                                new ArrayList<>(Arrays.asList(String.join(" ", t.subList(2, t.size())))));
                        shadowOf(recognizer).triggerOnResults(results);
                    } else {
                        // "hear" with no words reports ERROR_NO_MATCH instead.
                        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
                    }
                } else if ("location".equals(verb)) {
                    ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
                    locations.setLocationEnabled(true);
                    // Both providers are enabled and given the same fix, so a listener on either
                    // receives it.
                    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                        locations.setProviderEnabled(provider, true);
                        Location fix = new Location(provider);
                        fix.setLatitude(Double.parseDouble(t.get(2)));
                        fix.setLongitude(Double.parseDouble(t.get(3)));
                        locations.simulateLocation(fix);
                    }
                } else if ("network".equals(verb)) {
                    // Any word other than "on" turns the network off.
                    boolean on = "on".equals(t.get(2));
                    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                            ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                                    : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
                    // Changing the shadow alone notifies nobody; the broadcast lets receivers
                    // registered for connectivity changes react.
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                } else {
                    System.out.println("  error: no such phone line: " + t);
                }
            } catch (Exception e) {
                // Errors are printed so the script continues with its next line.
                System.out.println("  error: " + e);
            }
        }

        /**
         * Clicks the n-th shown view of that id in the showing popup window, else dialog, else top screen; while
         * it is not shown, settles and looks again, for up to 10 s.
         */
        private void tap(Application app, String name, int n) throws Exception {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            // Falls back to framework ids, such as android's button1 used for AlertDialog positive
            // buttons.
            id = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing popup takes precedence over a showing dialog, which takes precedence
                // over the top activity.
                View root = popup != null && popup.isShowing() ? popup.getContentView().getRootView()
                        : dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                        : stack.get(stack.size() - 1).get().getWindow().getDecorView();
                List<View> found = new ArrayList<>();
                for (View view : shownViews(root, new ArrayList<View>())) {
                    // An unknown name leaves id 0, so nothing matches and the tap gives up after
                    // the full 10 s.
                    if (id != 0 && view.getId() == id) {
                        found.add(view);
                    }
                }
                if (found.size() >= n) {
                    // n is 1-based and counts views in shownViews' depth-first order.
                    found.get(n - 1).performClick();
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    System.out.println("  error: no shown view " + name + " " + n);
                    return;
                }
                // Lets posted UI work run so a view still appearing can be found on the next look.
                settle(1);
            }
        }

        // Depth-first, parent before children. A view that is not VISIBLE is left out together
        // with its whole subtree.
        private static List<View> shownViews(View view, List<View> into) {
            if (view.getVisibility() == View.VISIBLE) {
                into.add(view);
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    shownViews(((ViewGroup) view).getChildAt(i), into);
                }
            }
            return into;
        }

        /** Calls the module method as the bridge would, converting each JS argument to its parameter type. */
        private void callFromJS(List<String> tokens) {
            NativeModule module = null;
            for (NativeModule candidate : reactContext.getNativeModules()) {
                // A one-word line matches no module; if two modules share a name, the later one is
                // used.
                if (tokens.size() > 1 && candidate.getName().equals(tokens.get(0))) {
                    module = candidate;
                }
            }
            Method method = null;
            for (Method candidate : module == null ? new Method[0] : module.getClass().getMethods()) {
                // getMethods includes inherited public methods; with overloads, the last one
                // returned wins.
                if (candidate.getName().equals(tokens.get(1)) && candidate.isAnnotationPresent(ReactMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                System.out.println("  error: no such module and @ReactMethod: " + tokens);
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Tokens 0 and 1 name the module and method, so arguments start at index 2.
            int next = 2;
            try {
                for (int i = 0; i < types.length; i++) {
                    String label = tokens.get(0) + "." + tokens.get(1) + " argument " + (i + 1);
                    // Callback and Promise parameters consume no token: for (String, Callback),
                    // "Mod m abc" passes "abc" and a printing callback.
                    if (types[i] == Callback.class) {
                        values[i] = printingCallback(label);
                    } else if (types[i] == Promise.class) {
                        values[i] = printingPromise(label);
                    } else if (next < tokens.size()) {
                        // Tokens left over after the last parameter are ignored.
                        values[i] = convert(tokens.get(next++), types[i]);
                    } else {
                        System.out.println("  error: " + method.getName() + " got too few arguments");
                        return;
                    }
                }
                method.invoke(module, values);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the module method threw; its cause is
                // printed.
                System.out.println("  error thrown to JS: " + e.getCause());
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
        }

        private Object convert(String token, Class<?> type) throws Exception {
            // "null" works only for reference types; for a primitive it reaches a parse method and
            // throws NumberFormatException.
            if ("null".equals(token) && !type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class || type == Boolean.class) {
                // Anything other than "true", in any case, becomes false.
                return Boolean.parseBoolean(token);
            }
            if (type == int.class || type == Integer.class) {
                return Integer.parseInt(token);
            }
            if (type == double.class || type == Double.class) {
                return Double.parseDouble(token);
            }
            if (type == String.class) {
                // A quoted token is read as a JSON string, so the token "a b" (quotes included)
                // becomes a b with the quotes removed and escapes resolved; an unquoted word is
                // passed as it is.
                return token.startsWith("\"") ? (String) new JSONTokener(token).nextValue() : token;
            }
            // Other types get whatever JSONTokener yields, such as a JSONObject for {...} or a
            // JSONArray for [...]; if that does not fit the parameter, invoke throws and the
            // generic catch prints it.
            return new JSONTokener(token).nextValue();
        }

        private Callback printingCallback(final String label) {
            return new Callback() {
                @Override
                public void invoke(Object... args) {
                    // deepToString also prints nested arrays element by element.
                    jsReplies.add("callback (" + label + "): " + Arrays.deepToString(args));
                }
            };
        }

        private Promise printingPromise(final String label) {
            return new Promise() {
                @Override
                public void resolve(Object value) {
                    jsReplies.add("promise resolved (" + label + "): " + value);
                }

                @Override
                public void reject(String code, String message) {
                    jsReplies.add("promise rejected (" + label + "): " + code + " " + message);
                }
            };
        }

        /** Idles the main looper while background work finishes, and plays the activity manager's part. */
        private void settle(int rounds) throws Exception {
            for (int i = 0; i < rounds; i++) {
                // The looper is idled, then time is given to background threads, then it is idled
                // again to run what they posted.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                answerPermissions();
                Intent intent;
                // Drains every activity start recorded since the last round, in order.
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                        continue;    // the permission dialog, answered by answerPermissions
                    }
                    // Intents without a component, such as the installer's ACTION_VIEW for a
                    // downloaded APK, are only printed.
                    if (intent.getComponent() == null) {
                        System.out.println("  intent to the system: " + intent);
                    } else {
                        launch(intent);
                    }
                }
                dropFinished();
            }
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) throws ClassNotFoundException {
            // The activity class is loaded from the intent's component name.
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                // Pausing the old top, setting up the new one, then stopping the old one follows
                // the order Android uses.
                below.pause();
            }
            stack.add(Robolectric.buildActivity(activityClass, intent).setup());
            if (below != null) {
                below.stop();
            }
            // Answering right away serves activities that ask for permissions while being created.
            answerPermissions();
        }

        /** The user allows what the top activity asks for. */
        private void answerPermissions() {
            if (stack.isEmpty()) {
                return;
            }
            Activity top = stack.get(stack.size() - 1).get();
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            // add returns false for a request already answered.
            if (request == null || !answeredRequests.add(request)) {
                return;
            }
            // Granting in the shadow application makes later checkSelfPermission calls report
            // granted before the activity hears the result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            System.out.println("  permissions granted: " + Arrays.toString(request.requestedPermissions));
            // The activity's own onRequestPermissionsResult receives every permission as granted.
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        private void dropFinished() {
            boolean topGone = false;
            // Walking from the top down keeps removals from shifting entries not yet visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    boolean isTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (isTop) {
                        // Only the top screen was resumed, so only it needs pause and stop before
                        // destroy.
                        controller.pause().stop();
                        topGone = true;
                    }
                    controller.destroy();
                }
            }
            if (topGone && !stack.isEmpty()) {
                // The new top is restarted and resumed only when the previous top went away.
                stack.get(stack.size() - 1).restart().resume();
            }
        }

        private void report() {
            Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
            System.out.println("  on top: " + (top == null ? "(none)" : top.getClass().getSimpleName()));
            // Several toasts in one step print only the latest text, but the count moves past all
            // of them.
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by identity, so each dialog is printed once.
            if (dialog != null && dialog != lastDialog) {
                lastDialog = dialog;
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            List<Object[]> events = reactContext.getEmittedEvents();
            // eventsSeen carries over between reports, so each event is printed once.
            for (; eventsSeen < events.size(); eventsSeen++) {
                System.out.println("  event to JS: " + events.get(eventsSeen)[0] + " " + events.get(eventsSeen)[1]);
            }
            while (!jsReplies.isEmpty()) {
                System.out.println("  " + jsReplies.remove(0));
            }
            for (View view : top == null ? new ArrayList<View>() : shownViews(top.getWindow().getDecorView(), new ArrayList<View>())) {
                // Only TextViews with ids are followed, printed by their resource entry name.
                if (view instanceof TextView && view.getId() != View.NO_ID) {
                    String text = ((TextView) view).getText().toString();
                    String before = texts.put(view, text);
                    // A view seen for the first time prints only when its text is non-empty;
                    // example: "" then "Ready" then "Ready" prints once.
                    if (!text.equals(before == null ? "" : before)) {
                        System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text);
                    }
                }
            }
        }

        /** Splits a line into words, "strings" and balanced {...} / [...] JSON. */
        private static List<String> tokenize(String line) {
            List<String> tokens = new ArrayList<>();
            int i = 0;
            int n = line.length();
            while (i < n) {
                char c = line.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                int start = i;
                // Quoted and bracketed tokens run to their balanced end. Inside a string, a
                // backslash skips the next character and brackets are ignored. Example: {"a":"}"}
                // x gives {"a":"}"} then x. An unbalanced token runs to the end of the line.
                if (c == '{' || c == '[' || c == '"') {
                    int depth = 0;
                    boolean inString = false;
                    for (; i < n; i++) {
                        char d = line.charAt(i);
                        if (inString) {
                            if (d == '\\') {
                                i++;
                            } else if (d == '"') {
                                inString = false;
                            }
                        } else if (d == '"') {
                            inString = true;
                        } else if (d == '{' || d == '[') {
                            depth++;
                        } else if (d == '}' || d == ']') {
                            depth--;
                        }
                        if (!inString && depth == 0) {
                            i++;
                            break;
                        }
                    }
                } else {
                    // Any other token ends at the next whitespace.
                    while (i < n && !Character.isWhitespace(line.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(line.substring(start, i));
            }
            return tokens;
        }
    }
}
