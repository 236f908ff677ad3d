/*
 * Robolectric tests that boot MainActivity and check how the app starts: the React Native context
 * and its native modules, the AppManager activity stack, the version-check update dialog and APK
 * download, the loading page's text without storage permission, the version-check request headers,
 * release-mode crash logging, and a full-screen toggle sent from JS. MainActivity controllers made
 * by startMain are kept in a list, and tearDown takes each one down after every test. Several
 * tests change process-wide state, such as EventBus registration, ServerStandIn's reported
 * version, AppConfig.isDebug and the default uncaught exception handler. They restore it in
 * finally blocks so later tests start from the usual state.
 */
package com.obradex.pie.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.obradex.pie.model.net.ApiClient;
import com.obradex.pie.view.monitor.ReportFlowTest;
import com.obradex.pie.view.react.ScanMonitorModule;
import com.obradex.pie.view.react.SpeechRecognitionModule;
import com.obradex.pie.view.start.MainActivity;
import com.obradex.pie.view.start.MyApplication;
import com.obradex.pie.view.start.UpdateAppEvent;
import com.obradex.standin.ServerStandIn;
import com.sn.library.app.AppManager;
import com.sn.library.util.FileUtils;
import com.sn.library.view.loading.LoadingLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Holds the controllers for every MainActivity started through startMain. The first test
     * removes its second screen's controller before destroying it, so tearDown does not run that
     * one again.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            // setup() left each activity resumed, so each one is taken through pause and stop
            // before destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity startMain() {
        // setup() drives create, start, post-create, resume and visible, so the returned activity
        // is fully resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Reads the current React context from the application's ReactNativeHost. Call it after
     * startMain, since the context can be null before a React instance exists.
     */
    private static ReactContext reactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void appStartsWithMonitorModulesAndMainActivityCurrent() {
        AppManager.getInstance().finishAllActivity();    // the stack is static and outlives other tests' screens
        MainActivity activity = startMain();
        ReactContext context = reactContext();

        assertNotNull(context.getNativeModule(ScanMonitorModule.class));
        assertNotNull(context.getNativeModule(SpeechRecognitionModule.class));
        // The context's current activity is the screen just resumed.
        assertSame(activity, context.getCurrentActivity());
        assertSame(activity, AppManager.getInstance().getActivity(MainActivity.class));
        // The DAO session is available right after start, and its BabyMonitorRecord table holds no
        // rows.
        assertEquals(0, MyApplication.getInstance().getDaoSession().getBabyMonitorRecordDao().count());

        // a second RN screen shares the one context and becomes current; destroying it drops it
        MainActivity second = startMain();
        assertSame(context, reactContext());
        assertSame(second, context.getCurrentActivity());
        // Index 1 is the second screen's controller. Removing it from started keeps tearDown from
        // destroying it a second time.
        started.remove(1).pause().stop().destroy();
        // Once the second screen is destroyed, the shared context reports no current activity,
        // even though the first screen is still alive.
        assertNull(context.getCurrentActivity());
        // AppManager still returns the first MainActivity.
        assertSame(activity, AppManager.getInstance().getActivity(MainActivity.class));
    }

    /**
     * EventBus subscriber that keeps only the UpdateAppEvents whose cancel flag is set, so the
     * test can count cancel clicks.
     */
    public static class CancelRecorder {
        final List<UpdateAppEvent> cancels = new ArrayList<>();

        @Subscribe
        public void onEvent(UpdateAppEvent event) {
            if (event.cancel) {
                cancels.add(event);
            }
        }
    }

    /**
     * Polls through ReportFlowTest.waitFor until Robolectric's latest AlertDialog exists and is
     * not previous. Passing null accepts any dialog, while passing the dialog already seen makes a
     * second wait hold for a new one.
     */
    private static AlertDialog awaitDialog(final AlertDialog previous) throws Exception {
        ReportFlowTest.waitFor("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog != previous;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionCheckAnswerShowsUpdateDialogAndCancelClearsIt() throws Exception {
        ServerStandIn.start();
        // Reports version 99.0.0 with the forced flag false, so starting the app is expected to
        // bring up a cancellable update dialog.
        ServerStandIn.setLatestVersion("99.0.0", false);
        CancelRecorder recorder = new CancelRecorder();
        // Registered before startMain so the cancel event raised from the dialog is caught.
        EventBus.getDefault().register(recorder);
        try {
            startMain();
            AlertDialog dialog = awaitDialog(null);
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Drains the main looper so the work the click queued runs before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // Exactly one cancel event arrives for the one negative click.
            assertEquals(1, recorder.cancels.size());

            // a forced update offers no cancel
            ServerStandIn.setLatestVersion("99.0.0", true);
            startMain();
            // Passing the first dialog makes the wait hold until the forced update's own dialog
            // appears.
            AlertDialog forced = awaitDialog(dialog);
            assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

            // update downloads the APK into the app's folder and hands it to the installer
            // (AppConfig's paths were fixed when the class loaded, maybe in an earlier test)
            ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.BASE_SD_URL).getParentFile().toPath());
            // Clicking update starts the download. The wait below polls the started activities for
            // the install intent.
            forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A one-slot array lets the anonymous Callable store the intent it finds. Inside this
            // block it also shadows the started field.
            final Intent[] started = new Intent[1];
            ReportFlowTest.waitFor("the installer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // Intents that are not ACTION_VIEW are consumed and skipped. Once the slot
                    // holds the install intent, later polls that return null do not clear it.
                    if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                        started[0] = next;
                    }
                    return started[0] != null;
                }
            });
            Intent install = started[0];
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The data URI's authority is the app's file provider.
            assertEquals("com.obradex.pie.fileprovider", install.getData().getAuthority());
            assertTrue(new File(AppConfig.BASE_SD_URL, "ObraDex.apk").length() > 0);
        } finally {
            EventBus.getDefault().unregister(recorder);
            // Resets ServerStandIn to the installed version name, not forced, so later starts get
            // the app's own version back.
            ServerStandIn.setLatestVersion(MyApplication.getInstance().getPackageInfo().versionName, false);
        }
    }

    @Test
    public void loadingPagesTakeTheAppsLookWithoutStoragePermission() {
        // Sets a marker text so the check below shows whether the no-network text was applied
        // again once permission is denied.
        LoadingLayout.getConfig().setNoNetworkText("before");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // initFilesDir runs again with WRITE_EXTERNAL_STORAGE denied and records the result in
        // hasWritePermisson.
        AppConfig.initFilesDir();
        assertFalse(AppConfig.hasWritePermisson);
        LoadingLayout layout = new LoadingLayout(RuntimeEnvironment.getApplication(), null);
        layout.setStatus(3);
        // The tip text sits at child 1 of the layout's first child page.
        TextView tip = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
        assertEquals("网络开小差去啦···", tip.getText().toString());
    }

    @Test
    public void versionCheckSendsAcceptAndContentTypeAsTwoHeaders() {
        // Builds the request without sending it, and reads the headers from the Call's request().
        Request request = ApiClient.getInstance().mApi.sendRequest(new HashMap<String, String>()).request();
        // Accept and Content-Type must come out as two separate headers with these values.
        assertEquals("authorization", request.header("Accept"));
        assertEquals("text/plain", request.header("Content-Type"));
    }

    /** The app as released: AppConfig.isDebug false when it starts. */
    public static class ReleaseApplication extends MyApplication {
        /**
         * Holds the throwables that reached the handler installed in onCreate. The list is static
         * so the test can read it without the application instance.
         */
        static final List<Throwable> handedOn = new ArrayList<>();

        @Override
        public void onCreate() {
            // isDebug is cleared before super.onCreate so that start-up runs the release path.
            AppConfig.isDebug = false;
            // Installed before super.onCreate. The test expects the app's crash handling to pass
            // each throwable on to this handler, which records it instead of ending the process.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    handedOn.add(e);
                }
            });
            super.onCreate();
        }
    }

    @Test
    @Config(application = ReleaseApplication.class)
    public void crashInReleaseIsLoggedAndFlaggedForUpload() throws Exception {
        try {
            // Clears the log directory first so the crash-log flag starts false and any log found
            // was written by this test.
            FileUtils.deleteDir(AppConfig.DIR_LOG);
            assertFalse(AppConfig.getHasCrashLog());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("crash for the log");
                }
            });
            // The exception escapes run() on a fresh thread, so the default uncaught handler runs.
            // join() waits until that handling has finished.
            thread.start();
            thread.join();

            String log = FileUtils.readFile2String(AppConfig.DIR_LOG + AppConfig.ERROR_LOG_FILE_NAME, "UTF-8");
            assertTrue(log, log.contains("crash for the log"));
            // The log holds the stack trace, whose frames name this test class.
            assertTrue(log, log.contains("AppStartTest"));
            assertTrue(AppConfig.getHasCrashLog());
            assertEquals("crash for the log", ReleaseApplication.handedOn.get(0).getMessage());
        } finally {
            // Restores debug mode and removes the handler so later tests in the same process are
            // not affected.
            AppConfig.isDebug = true;
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void changeFullScreenTogglesWindowFlag() {
        MainActivity activity = startMain();
        ScanMonitorModule module = reactContext().getNativeModule(ScanMonitorModule.class);

        // The JSON path changeFullScreen with isFullScreen true should set FLAG_FULLSCREEN on the
        // window. Idling the main looper runs any work the call queued before the flag is checked.
        module.startActivityFromJS("{\"path\":\"changeFullScreen\",\"isFullScreen\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        module.startActivityFromJS("{\"path\":\"changeFullScreen\",\"isFullScreen\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
