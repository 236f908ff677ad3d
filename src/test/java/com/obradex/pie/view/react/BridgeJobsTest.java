/*
 * Drives the app's React Native bridge from the JS side under Robolectric: each test starts
 * MainActivity, takes the ScanMonitorModule held by the running React context, feeds it JSON
 * messages or direct calls, and then checks the screens started, global state, toasts and the
 * events emitted back to JS. The js helper pairs every message with a main-looper idle, so work
 * the module posts has run before any assert. The events and messagesToRN helpers read the
 * context's emitted-event log, filtering first by event name and then by msgType.
 * AppGlobal.isRNReady is static, so it is cleared both before and after each test.
 */
package com.obradex.pie.view.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.utill.LogUtils;
import com.obradex.pie.view.monitor.LocalRecordActivity;
import com.obradex.pie.view.monitor.PlayMonitorRecordActivity;
import com.obradex.pie.view.monitor.ReportFlowTest;
import com.obradex.pie.view.monitor.ScanMonitorActvitiy;
import com.obradex.pie.view.start.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The JS side's calls into ScanMonitorModule / SpeechRecognitionModule, on the modules the app's start creates. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Toast text each WeChat call must show; it is compared exactly as written.
     */
    private static final String NO_WECHAT = "您还未安装微信客户端";

    private Application app;
    private MainActivity activity;
    private ReactContext reactContext;
    private ScanMonitorModule module;

    @Before
    public void startApp() {
        // The flag is static and outlives a test, so it is cleared before MainActivity starts and
        // cannot carry one test's ready state into the next.
        AppGlobal.isRNReady = false;
        app = RuntimeEnvironment.getApplication();
        // Grants exactly the permission list MainActivity reports, before setup runs, so the
        // activity starts with all of them held.
        shadowOf(app).grantPermissions(new MainActivity().getPermissions());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read only after setup, because the module lookup on the next line needs the context that
        // start-up created.
        reactContext = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        module = reactContext.getNativeModule(ScanMonitorModule.class);
    }

    @After
    public void jsGone() {
        AppGlobal.isRNReady = false;
    }

    /**
     * Sends one message and then idles the main looper, so the asserts that follow see what the
     * handler posted.
     */
    private void js(String messageJson) {
        module.startActivityFromJS(messageJson);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Data of the events emitted to JS under this name, oldest first. */
    private List<String> events(String name) {
        List<String> found = new ArrayList<>();
        // Each entry holds the event name at index 0 and its data at index 1; the cast assumes the
        // data is a string.
        for (Object[] event : reactContext.getEmittedEvents()) {
            if (name.equals(event[0])) {
                found.add((String) event[1]);
            }
        }
        return found;
    }

    /** msgContent of the MessageToRN events of one msgType. */
    private List<JSONObject> messagesToRN(String msgType) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String data : events("MessageToRN")) {
            JSONObject message = new JSONObject(data);
            // getString throws on an event without msgType, which fails the test instead of
            // quietly skipping the event.
            if (msgType.equals(message.getString("msgType"))) {
                found.add(message.getJSONObject("msgContent"));
            }
        }
        return found;
    }

    private String nextScreen() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started screens in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void updateUserInfoStoresUserAndOpensMessagesToJs() throws Exception {
        LogUtils.i("BridgeJobsTest", "before JS");
        idle();
        // Logging before any JS message must not yet send anything to JS.
        assertTrue(events("MessageToRN").isEmpty());

        // The user id 4711 must reach both the in-memory global and the value AppConfig reports as
        // the most recent user.
        js("{\"path\":\"updateUserInfo\",\"userId\":4711}");
        assertEquals(4711, AppGlobal.userId);
        assertEquals(4711, AppConfig.getRecentlyUserID());

        LogUtils.i("BridgeJobsTest", "after JS");
        idle();
        List<JSONObject> logs = messagesToRN("logFromNative");
        // Only the newest logFromNative message is checked, which must be the "after JS" line at
        // INFO level.
        JSONObject last = logs.get(logs.size() - 1);
        assertEquals("after JS", last.getString("content"));
        assertEquals("INFO", last.getString("level"));
    }

    @Test
    public void screensOpenFromJs() throws Exception {
        // The pregnancySituation object travels with the scan request; week 30 is read back from
        // AppGlobal.
        js("{\"path\":\"scan\",\"pregnancySituation\":{\"week\":30}}");
        assertEquals(ScanMonitorActvitiy.class.getName(), nextScreen());
        assertEquals(30, AppGlobal.pregnancySituation.getInt("week"));

        js("{\"path\":\"record\"}");
        assertEquals(LocalRecordActivity.class.getName(), nextScreen());

        // recordInfo is JSON encoded as a string inside the message, and it must reach the player
        // unchanged as the REPORT_INFO extra, {"reportId":7}.
        js("{\"path\":\"playRecord\",\"recordInfo\":\"{\\\"reportId\\\":7}\",\"fromSource\":\"recordList\"}");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayMonitorRecordActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("{\"reportId\":7}", play.getStringExtra("REPORT_INFO"));
    }

    @Test
    public void requestLocationSendsFixOnlyWithProviderAndPermission() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager locations = shadowOf(locationManager);
        String location = "{\"path\":\"RequestLocation\"}";

        // Three stages follow: no provider enabled, then a provider without location permission,
        // then both. Only the last stage registers a listener, and only on the network provider.
        for (String provider : locationManager.getAllProviders()) {
            locations.setProviderEnabled(provider, false);
        }
        js(location);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Setup granted both location permissions, so both must be denied for this stage.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        js(location);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        js(location);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Registering a listener sends nothing to JS; an update is sent only once a fix arrives.
        assertTrue(messagesToRN("updateLocation").isEmpty());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The simulated fix goes to the registered listener; idling runs the send, and both
        // coordinates are compared within 1e-9.
        locations.simulateLocation(fix);
        idle();
        List<JSONObject> updates = messagesToRN("updateLocation");
        assertEquals(31.23, updates.get(0).getDouble("latitude"), 1e-9);
        assertEquals(121.47, updates.get(0).getDouble("longitude"), 1e-9);
    }

    @Test
    public void payAndWeChatAreRefusedAndNeverPaid() throws Exception {
        js("{\"path\":\"ObraDexPay\",\"payType\":\"AliPay\",\"orderParams\":\"app_id=1&biz_content=%7B%7D&sign=s\"}");
        // The condition passes once any aliPayResult message exists, so the asserts below run only
        // after the pay result has been sent.
        ReportFlowTest.waitFor("the pay result", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !messagesToRN("aliPayResult").isEmpty();
            }
        });
        // The payment must end with status 6001 and the matching cancel toast.
        assertEquals("6001", messagesToRN("aliPayResult").get(0).getString("resultStatus"));
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());

        // Covers WeChat pay, authorize and share in turn. The toast is reset before each call so
        // the assert sees only that call's toast, and the call string is the assert message so a
        // failure names the call.
        for (String call : Arrays.asList(
                "{\"path\":\"ObraDexPay\",\"payType\":\"WeiChatPay\",\"orderParams\":{\"prepayid\":\"wx1\",\"sign\":\"s\"}}",
                "{\"path\":\"WeChatAuthorize\"}",
                "{\"path\":\"shareToWeChat\",\"shareContent\":{\"title\":\"t\",\"webpageUrl\":\"http://server.example/\"}}")) {
            ShadowToast.reset();
            js(call);
            assertEquals(call, NO_WECHAT, ShadowToast.getTextOfLatestToast());
        }
        // None of the refused calls may start a screen or send a second pay result.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, messagesToRN("aliPayResult").size());
    }

    @Test
    public void pageActionsFromJs() {
        js("{\"path\":\"changeFullScreen\",\"isFullScreen\":true}");
        // The full-screen bit must be set in the window's layout flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // handleRNAction is called directly, without a JSON message, with an empty argument.
        module.handleRNAction("finishPage", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppFinishesTheApp() {
        js("{\"path\":\"exitApp\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataRequestsAnswerThroughCallbacksAndBadJsonIsRefused() {
        final List<Object> ok = new ArrayList<>();
        final List<Object> err = new ArrayList<>();
        Callback okCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                ok.add(args[0]);
            }
        };
        Callback errCallback = new Callback() {
            @Override
            public void invoke(Object... args) {
                err.add(args[0]);
            }
        };
        // isNotchScreen answers "false" through the success callback, while batteryLevel matches
        // no key and goes to the error callback with that message; each callback receives exactly
        // one value.
        module.dataToJS("isNotchScreen", okCallback, errCallback);
        module.dataToJS("batteryLevel", okCallback, errCallback);
        assertEquals(Arrays.<Object>asList("false"), ok);
        assertEquals(Arrays.<Object>asList("not match any actionKey"), err);

        try {
            // The closing brace is missing, so the module must throw, and no screen may start.
            module.startActivityFromJS("{\"path\":\"scan\"");
            fail("malformed JSON accepted");
        } catch (JSApplicationIllegalArgumentException expected) {
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void getBundleIndexResolvesThePageParamOfTheStart() throws Exception {
        // The intent that start() fires carries the page parameter, and a second MainActivity is
        // built from it so its start-up sets what getBundleIndex returns.
        MainActivity.start(activity, new JSONObject().put("page", "reportDetail"));
        Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        final List<Object> resolved = new ArrayList<>();
        // The result is checked right after the call with no idle, so the promise must be resolved
        // within the call; a rejection fails the test with its message.
        module.syncDataToJs("getBundleIndex", "", new Promise() {
            @Override
            public void resolve(Object value) {
                resolved.add(value);
            }

            @Override
            public void reject(String code, String message) {
                fail(message);
            }
        });
        // The resolved value is the JSON text of the page object passed to start().
        assertEquals(Arrays.<Object>asList("{\"page\":\"reportDetail\"}"), resolved);
    }

    @Test
    public void speechRecognitionResultAndErrorReachJs() throws Exception {
        js("{\"path\":\"updateUserInfo\",\"userId\":1}");
        SpeechRecognitionModule speech = reactContext.getNativeModule(SpeechRecognitionModule.class);
        speech.startRecognize();
        idle();
        // This is the recognizer created by startRecognize; the last intent it received must ask
        // for the zh-CN language.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("zh-CN", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("胎动正常", "胎动")));
        // Stopping before the callbacks fire still lets both the result and the error reach JS, in
        // that order, as two VoiceRecognition events; only the first candidate's text is sent.
        speech.stopRecordVoice();
        recognizer.triggerOnResults(results);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        List<String> voice = events("VoiceRecognition");
        assertEquals(2, voice.size());
        JSONObject result = new JSONObject(voice.get(0));
        assertEquals("recognizeResult", result.getString("msgType"));
        assertEquals("胎动正常", result.getJSONObject("msgContent").getString("text"));
        JSONObject error = new JSONObject(voice.get(1));
        assertEquals("recognizeError", error.getString("msgType"));
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, error.getJSONObject("msgContent").getInt("errorCode"));

        // Releasing must destroy the recognizer.
        speech.releaseRecognize();
        assertTrue(recognizer.isDestroyed());
    }
}
