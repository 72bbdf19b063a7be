package com.garvatix.ifx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A crash report becomes one fatal App Center error log: exception type, message, frames up to
 * the first cause, and each cause as an inner exception.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCenterHelperTest {

    @Test
    public void crashReportBecomesAnErrorLog() {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.REPORT_ID, "5b8e2a8e-0000-4000-8000-000000000001");
        report.put(ReportField.INSTALLATION_ID, "5b8e2a8e-0000-4000-8000-000000000002");
        report.put(ReportField.PACKAGE_NAME, "com.dralevan.investforex");
        report.put(ReportField.APP_VERSION_NAME, "5.1");
        report.put(ReportField.APP_VERSION_CODE, "22128");
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: no session\n"
                + "\tat com.garvatix.ifx.controller.Controller.login(Controller.java:120)\n"
                + "\tat android.os.Handler.handleCallback(Native Method)\n"
                + "Caused by: java.io.IOException: timeout\n"
                + "\tat java.net.Socket.connect(Socket.java:10)\n"
                + "\t... 2 more\n");

        assertEquals("5b8e2a8e-0000-4000-8000-000000000002", AppCenterHelper.INSTANCE.getInstallationID(report));
        ErrorLog log = AppCenterHelper.INSTANCE.createAppCenterErrorBody(report).getLogs().get(0);
        assertEquals("managedError", log.getType());
        assertTrue(log.getFatal());
        assertEquals("5b8e2a8e-0000-4000-8000-000000000001", log.getId());
        assertEquals("com.dralevan.investforex", log.getDevice().getAppNamespace());
        AppCenterException exception = log.getException();
        assertEquals("java.lang.IllegalStateException", exception.getType());
        assertEquals("no session", exception.getMessage());
        assertEquals(2, exception.getFrames().size());
        Frame frame = exception.getFrames().get(0);
        assertEquals("com.garvatix.ifx.controller.Controller", frame.getClassName());
        assertEquals("login", frame.getMethodName());
        assertEquals("Controller.java", frame.getFileName());
        assertEquals(120L, frame.getLineNumber());
        assertEquals("Native Method", exception.getFrames().get(1).getFileName());
        assertEquals(1, exception.getInnerExceptions().size());
        assertEquals("java.io.IOException", exception.getInnerExceptions().get(0).getType());
        assertEquals("timeout", exception.getInnerExceptions().get(0).getMessage());
    }
}
