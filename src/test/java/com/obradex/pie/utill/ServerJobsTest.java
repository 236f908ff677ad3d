/*
 * Tests LogUtils' log file and its upload to ServerStandIn: a crash written through AppException's
 * handler is uploaded when MainActivity starts, and a line logged with LogUtils.w is uploaded only
 * when that user's log switch on the server is on. Each test sets its own AppGlobal.userId so logs
 * on the server side do not mix. setUp starts the server and deletes the log directory so each
 * test begins without a log file; tearDown starts the server again because a test may stop it,
 * then destroys every activity started.
 */
package com.obradex.pie.utill;

import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppException;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.view.start.MainActivity;
import com.obradex.standin.ServerStandIn;
import com.sn.library.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.obradex.pie.view.monitor.ReportFlowTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The log file and its upload to the log server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Every started activity is kept here so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
        FileUtils.deleteDir(AppConfig.DIR_LOG);
    }

    @After
    public void tearDown() throws Exception {
        ServerStandIn.start();
        for (ActivityController<MainActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private void startApp() {
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Rereads the log file on each call; a missing file counts as not containing the text.
     */
    private static Callable<Boolean> logHas(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String log = LogUtils.getErrorLogFromFile();
                return log != null && log.contains(text);
            }
        };
    }

    @Test
    public void crashLogIsUploadedAtStartAndDeletedOnlyOnceTheServerHasIt() throws Exception {
        AppGlobal.userId = 8201;
        String crash = "crash " + System.nanoTime();
        // The handler writes the crash into the log file and sets the crash-log flag asserted
        // below.
        AppException.getAppExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException(crash));

        // With the server down, the start-up upload fails and logs onError, while the file and
        // flag are kept.
        ServerStandIn.stop();
        startApp();
        waitFor("the failed upload", logHas(":e:reportLogToServer:onError"));
        assertTrue(AppConfig.getHasCrashLog());
        assertTrue(logHas(crash).call());

        ServerStandIn.start();
        startApp();
        // The flag is cleared only after a successful upload; the crash line then leaves the local
        // log.
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppConfig.getHasCrashLog();
            }
        });
        assertTrue(ServerStandIn.getLogs(8201).contains("IllegalStateException: " + crash));
        // a new log file starts with the device and app version lines
        assertTrue(ServerStandIn.getLogs(8201).contains("App version: 1.0.0"));
        assertFalse(logHas(crash).call());
    }

    @Test
    public void logSwitchUploadsTheLogOnlyWhenOn() throws Exception {
        AppGlobal.userId = 8202;
        String line = "switch " + System.nanoTime();
        LogUtils.w("ServerJobsTest", line);

        // With the switch off, the answer arrives but nothing is uploaded, so the server holds no
        // log for 8202.
        ServerStandIn.setLogSwitch(8202, false);
        LogUtils.getLogSwtch(8202);
        waitFor("the switch answer", logHas(":i:getLogSwtch:onFinished"));
        assertNull(ServerStandIn.getLogs(8202));

        // Turning the switch on makes the same call upload the file; logged lines carry the level
        // and tag as ":w:ServerJobsTest:".
        ServerStandIn.setLogSwitch(8202, true);
        LogUtils.getLogSwtch(8202);
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServerStandIn.getLogs(8202) != null;
            }
        });
        assertTrue(ServerStandIn.getLogs(8202).contains(":w:ServerJobsTest:" + line));
    }
}
