/*
 * Turns an ACRA crash report into an App Center body holding one fatal error log, then uploads it
 * on the calling thread. createAppCenterErrorBody reads the report's fields, builds the device
 * record and the log, and gets the exception from the stack-trace text through parseException and
 * splitHeader. Most missing fields become empty strings, but brand, model and crash date pass
 * through as read. sendErrorReport takes the install id that getInstallationID reads and throws
 * when the upload fails.
 */
package com.garvatix.ifx.util

import android.os.Process
import org.acra.ReportField
import org.acra.collector.CrashReportData
import java.io.IOException
import java.util.Locale

/**
 * Turns an ACRA crash report into an App Center error log and uploads it through
 * AppCenterRepository.
 */
object AppCenterHelper {

    private const val LOG_TYPE = "managedError"
    private const val SDK_NAME = "appcenter.android"
    private const val SDK_VERSION = "1.0.0"
    private const val OS_NAME = "Android"
    private const val CAUSED_BY = "Caused by: "

    /** "at pkg.Class.method(File.java:12)", "(Native Method)" or "(Unknown Source)" */
    private val FRAME = Regex("""^\s*at\s+(.+)\.([^.(]+)\(([^:)]*)(?::(\d+))?\)""")

    fun getInstallationID(report: CrashReportData): String =
            report.getProperty(ReportField.INSTALLATION_ID) ?: ""

    fun createAppCenterErrorBody(report: CrashReportData): AppCenterErrorBody {
        val packageName = report.getProperty(ReportField.PACKAGE_NAME) ?: ""
        val device = AppCenterDevice(
                appVersion = report.getProperty(ReportField.APP_VERSION_NAME) ?: "",
                appBuild = report.getProperty(ReportField.APP_VERSION_CODE) ?: "",
                sdkName = SDK_NAME,
                sdkVersion = SDK_VERSION,
                osName = OS_NAME,
                oemName = report.getProperty(ReportField.BRAND),
                osVersion = report.getProperty(ReportField.ANDROID_VERSION) ?: "",
                locale = Locale.getDefault().toString(),
                model = report.getProperty(ReportField.PHONE_MODEL),
                appNamespace = packageName)
        // The process id is the pid of the process running this code, not a value taken from the
        // report.
        val log = ErrorLog(
                type = LOG_TYPE,
                timestamp = report.getProperty(ReportField.USER_CRASH_DATE),
                appLaunchTimestamp = report.getProperty(ReportField.USER_APP_START_DATE) ?: "",
                processID = Process.myPid().toString(),
                id = report.getProperty(ReportField.REPORT_ID) ?: "",
                fatal = true,
                processName = packageName,
                device = device,
                exception = parseException(report.getProperty(ReportField.STACK_TRACE) ?: ""),
                userId = null)
        return AppCenterErrorBody(mutableListOf(log))
    }

    /**
     * Sends at once on the calling thread: ACRA calls its report sender off the main thread.
     */
    fun sendErrorReport(appSecret: String, installId: String, errorBody: AppCenterErrorBody) {
        val response = AppCenterRepository.instance.sendErrorReport(appSecret, installId, errorBody).execute()
        // Only the success flag is checked, so any status outside 200–299 becomes an IOException
        // for the caller.
        if (!response.isSuccessful) throw IOException("App Center upload was not accepted")
    }

    /**
     * The first line gives the type and message, the "at" lines up to the first "Caused by:" the
     * frames, and every "Caused by:" line an inner exception.
     */
    private fun parseException(stackTrace: String): AppCenterException {
        val lines = stackTrace.lines()
        // An empty trace still yields one empty line, so the type is empty and the message is
        // null.
        val (type, message) = splitHeader(lines.firstOrNull() ?: "")
        val frames = mutableListOf<Frame>()
        val causes = mutableListOf<InnerException>()
        for (line in lines.drop(1)) {
            val trimmed = line.trim()
            if (trimmed.startsWith(CAUSED_BY)) {
                val (causeType, causeMessage) = splitHeader(trimmed.removePrefix(CAUSED_BY))
                // Inner exceptions store an empty message where the header had none, while the
                // outer exception keeps null.
                causes.add(InnerException(causeType, causeMessage ?: ""))
                continue
            }
            // Frames are kept only before the first cause, so inner exceptions carry a type and
            // message but no frames.
            if (causes.isEmpty()) {
                FRAME.find(line)?.let {
                    frames.add(Frame(it.groupValues[1], it.groupValues[3],
                            it.groupValues[4].toLongOrNull() ?: 0L, it.groupValues[2]))
                }
            }
        }
        // The raw trace text goes in unchanged, and causes is null rather than empty when there
        // are none.
        return AppCenterException(type, stackTrace, message,
                if (causes.isEmpty()) null else causes, frames)
    }

    private fun splitHeader(header: String): Pair<String, String?> {
        // Only the first ": " splits. "x.Err: bad: y" gives type "x.Err" and message "bad: y".
        val colon = header.indexOf(": ")
        return if (colon < 0) Pair(header.trim(), null)
        else Pair(header.substring(0, colon).trim(), header.substring(colon + 2))
    }
}
