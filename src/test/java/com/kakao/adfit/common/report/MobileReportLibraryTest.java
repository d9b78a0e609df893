/*
 * Tests that the crash reporter sends caught errors and stored uncaught crashes to a stub HTTP
 * endpoint. Each report is sent as a JSON body that holds device data and recent log lines. Each
 * test points the report URL at the stub before any library instance exists, and resets the
 * library's static singleton to act like a new process. Uncaught crashes are passed on to the
 * app's own handler and only sent after a restart.
 */
package com.kakao.adfit.common.report;

import android.app.Application;

import com.kakao.adfit.TestHost;
import com.kakao.adfit.common.report.impl.ReportHandlerManager;
import com.kakao.adfit.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileReportLibraryTest {

    private AdServerStub stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub = new AdServerStub();
        // This must run before the singleton is created, so that reports go to the stub.
        ReportHandlerManager.setReportUrl(stub.url("/report"));
        app = RuntimeEnvironment.getApplication();
        TestHost.device(true);
        // Clears any instance left by an earlier test.
        restartApp();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** A new process: the library is a fresh singleton again. */
    private static void restartApp() throws Exception {
        // Setting the private static _instance to null makes the next getInstance() build a fresh
        // library.
        Field instance = MobileReportLibrary.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Waits until at least count reports have arrived, checks that there are exactly count, and
     * parses the last one.
     */
    private JSONObject awaitReport(int count) throws Exception {
        TestHost.await(() -> stub.reports().size() >= count);
        List<String> reports = stub.reports();
        assertEquals(count, reports.size());
        return new JSONObject(reports.get(count - 1));
    }

    @Test
    public void caughtErrorReachesEndpointWithDeviceDataAndLogs() throws Exception {
        MobileReportLibrary library = MobileReportLibrary.getInstance();
        // Nothing sent or logged before initializeLibrary counts: awaitReport(1) demands exactly
        // one report, and the log must not contain the earlier line.
        library.sendCrashReport(new IllegalStateException("before init"));
        library.addLogData("not kept before init");

        library.initializeLibrary(app, "adfit");
        library.addLogData("loading banner");
        library.sendCrashReport(new IllegalStateException("caught in sdk"));

        JSONObject report = awaitReport(1);
        assertTrue(report.getString("__STACK_TRACE").contains("caught in sdk"));
        assertEquals("AND_CUSTOM_CAUGHT_EXCEPTION", report.getString("KEY"));
        assertEquals("adfit", report.getString("SERVICE"));
        assertNotNull(report.getString("__PHONE_MODEL_ID"));
        // The free space is written as text that ends in " GB".
        assertTrue(report.getString("__FREE_SPACE_SIZE").endsWith(" GB"));
        assertEquals("wifi", report.getString("__NETWORK"));
        // Each log line is stored with a prefix that ends in "] ", followed by the message.
        assertTrue(report.getString("__CUSTOM_LOG_DATA").contains("] loading banner"));
        assertTrue(!report.getString("__CUSTOM_LOG_DATA").contains("not kept"));
        assertEquals("POST /report", stub.requests().get(0));
    }

    @Test
    public void uncaughtCrashIsKeptAndSentAtNextStart() throws Exception {
        final Throwable[] seenByApp = new Throwable[1];
        // The app's own handler is installed first, so the library's handler, set by
        // initializeLibrary, has one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seenByApp[0] = e);
        MobileReportLibrary.getInstance().initializeLibrary(app, "adfit");

        NullPointerException crash = new NullPointerException("crashed");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash still reaches the app's handler, and nothing has been sent yet, because the
        // crash is only kept.
        assertEquals(crash, seenByApp[0]);
        assertEquals(0, stub.reports().size());

        // Acts like a new process: a fresh instance, initialised again, finds the kept crash and
        // sends it.
        restartApp();
        MobileReportLibrary.getInstance().initializeLibrary(app, "adfit");
        MobileReportLibrary.getInstance().sendPendingCrashReport();

        JSONObject report = awaitReport(1);
        // A NullPointerException is reported under its own key, not the one used for caught
        // errors.
        assertEquals("AND_JAVA_NULL_POINTER_ACCESS", report.getString("KEY"));
        assertTrue(report.getString("__STACK_TRACE").contains("crashed"));

        MobileReportLibrary.getInstance().sendPendingCrashReport();
        // A second send must find nothing left to send, so after a short wait the count is still
        // 1.
        Thread.sleep(200);
        assertEquals(1, stub.reports().size());
    }
}
