/*
 * Collects per-operation timing statistics in memory and reports them to the log or to an HTML
 * file. Callers either bracket an operation with start and stop on a GroupKey, or pass a measured
 * duration to insert. Each distinct key maps to one AnalyzeHolder in a shared map, created lazily
 * on first use, which keeps count, minimum, maximum and total. Recording does nothing until
 * initialize or setEnable turns the shared isEnable flag on. getHolders builds a grouped, sorted
 * view of holders that have samples, which dump and dumpToFile read, while the activity lifecycle
 * listener closes pending timers when a tracked screen resumes and books the time under a derived
 * "(open)" key.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvatix.Log;
import com.garvatix.ifx.activity.ApplyForAccountActivity;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.EconomicCalendarActivity;
import com.garvatix.ifx.activity.ForgottenPasswordActivity;
import com.garvatix.ifx.activity.HTMLAccountPageActivity;
import com.garvatix.ifx.activity.HelpActivity;
import com.garvatix.ifx.activity.LiveChatWebActivity;
import com.garvatix.ifx.activity.MarketInformationLiteActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.OpenDemoAccountActivity;
import com.garvatix.ifx.activity.OrderActivity;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.PriceAlertDealTicketActivity;
import com.garvatix.ifx.activity.PriceAlertListActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so every caller in the process shares one set of timers and totals.
 */
public class AppAnalyzer {

    /**
     * Group names used to bucket keys in reports; getHolders orders groups by these strings, so
     * the report lists them alphabetically, not in declaration order.
     */
    public static final String GROUP_LOGIN = "Login";
    public static final String GROUP_SEARCH = "Search";
    public static final String GROUP_WATCHLIST = "Watchlist";
    public static final String GROUP_MARKET = "Market";
    public static final String GROUP_CHART = "Chart";
    public static final String GROUP_MINICHART_SINGLE_POSITION = "Minichart (single position)";
    public static final String GROUP_TRADE = "Trade";
    public static final String GROUP_ORDERS = "Orders list";
    public static final String GROUP_ORDER = "Order";
    public static final String GROUP_ALERTS = "Alerts list";
    public static final String GROUP_ALERT = "Alert";
    public static final String GROUP_HISTORY = "History";
    public static final String GROUP_POSITIONS = "Positions";
    public static final String GROUP_SINGLE_POSITION = "Single position";
    public static final String GROUP_NEWS = "News";
    public static final String GROUP_MORE = "More";
    public static final String GROUP_FEEDBACK = "Feedback";
    public static final String GROUP_NAVIGATION_BAR = "Navigation bar";
    public static final String GROUP_ACCOUNT = "Account";

    public static final String TAG = AppAnalyzer.class.getSimpleName();
    private static final boolean displaySingleCpu = true;
    /**
     * The first argument is the label shown in reports and the second its group; equality uses
     * both, so the same label under two groups gives two separate holders.
     */
    public static final GroupKey KEY_APP_CREATE = new GroupKey("App create", GROUP_LOGIN);
    public static final GroupKey KEY_TRY_OUR_APP = new GroupKey("Try our app", GROUP_LOGIN);
    public static final GroupKey KEY_LOG_IN = new GroupKey("Log in", GROUP_LOGIN);
    public static final GroupKey KEY_FORGOTTEN_PASSWORD_LOAD = new GroupKey("Forgotten password (load)", GROUP_LOGIN);
    public static final GroupKey KEY_OPEN_DEMO_ACCOUNT_LOAD = new GroupKey("Open demo account (load)", GROUP_LOGIN);
    public static final GroupKey KEY_CREATE_ACCOUNT_LOAD = new GroupKey("Create account (load)", GROUP_LOGIN);
    public static final GroupKey KEY_SEARCH = new GroupKey("Search", GROUP_SEARCH);
    public static final GroupKey KEY_MARKET_DETAIL_LOAD = new GroupKey("Market detail (load)", GROUP_WATCHLIST);
    public static final GroupKey KEY_ADD_MARKET_TO_WATCHLIST = new GroupKey("Add Market to Watchlist", GROUP_WATCHLIST);
    public static final GroupKey KEY_MARKET_INFORMATION_LOAD = new GroupKey("Market information (load)", GROUP_MARKET);
    public static final GroupKey KEY_TRADE_LOAD = new GroupKey("Trade (load)", GROUP_MARKET);
    public static final GroupKey KEY_ORDER_LOAD = new GroupKey("Order (load)", GROUP_MARKET);
    public static final GroupKey KEY_CHART_LOAD = new GroupKey("Chart (load)", GROUP_CHART);
    public static final GroupKey KEY_MODIFY_CHART_PERIOD = new GroupKey("Modify Chart Period", GROUP_CHART);
    
    /**
     * Templates with two %s slots that getMiniChartPeriodKey fills with market name and period, so
     * each market and period pair gets its own holder while these constants only supply text and
     * group.
     */
    public static final GroupKey KEY_MINI_CHART_LOAD = new GroupKey("Mini chart load (%s, %s)", GROUP_WATCHLIST);
    public static final GroupKey KEY_MINI_CHART_DETAIL_LOAD = new GroupKey("Mini chart detail load (%s, %s)", GROUP_MINICHART_SINGLE_POSITION);
    
    public static final GroupKey KEY_EDIT_WATCH_LIST_LOAD = new GroupKey("Edit watchlists screen (load)", GROUP_WATCHLIST);
    public static final GroupKey KEY_TRADE_DO = new GroupKey("Trade do", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_DO_SUCCESSFUL = new GroupKey("Trade do (successful)", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_DO_WITH_STOP_SUCCESSFUL = new GroupKey("Trade do with stop (successful)", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_DO_ERROR = new GroupKey("Trade do (error)", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_OK = new GroupKey("Trade ok", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_MARGIN = new GroupKey("Trade margin", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_MARGIN_SUCCESSFUL = new GroupKey("Trade margin (successful)", GROUP_TRADE);
    public static final GroupKey KEY_TRADE_MARGIN_ERROR = new GroupKey("Trade margin (error)", GROUP_TRADE);
    public static final GroupKey KEY_ORDERS_LOAD = new GroupKey("Order screen (load)", GROUP_ORDERS);
    public static final GroupKey KEY_ORDER_PLACE = new GroupKey("Order place", GROUP_ORDER);
    public static final GroupKey KEY_ORDER_PLACE_SUCCESSFUL = new GroupKey("Order place (successful)", GROUP_ORDER);
    public static final GroupKey KEY_ORDER_AMEND_SUCCESSFUL = new GroupKey("Order amend (successful)", GROUP_ORDER);
    public static final GroupKey KEY_ORDER_PLACE_ERROR = new GroupKey("Order place (error)", GROUP_ORDER);
    public static final GroupKey KEY_ORDER_DELETE = new GroupKey("Order delete", GROUP_ORDER);
    public static final GroupKey KEY_STOP_AND_LIMIT_UPDATE_FULL_FILLED = new GroupKey("Stop/Limit update (full filled)", GROUP_ORDER);
    public static final GroupKey KEY_ALERTS_LOAD = new GroupKey("Alerts screen (load)", GROUP_ALERTS);
    public static final GroupKey KEY_EDIT_ALERTS_LOAD = new GroupKey("Edit alerts screen (load)", GROUP_ALERTS);
    public static final GroupKey KEY_ALERT_LOAD = new GroupKey("Alert (load)", GROUP_ALERT);
    public static final GroupKey KEY_ALERT_PLACE = new GroupKey("Alert place", GROUP_ALERT);
    public static final GroupKey KEY_ALERT_DELETE = new GroupKey("Alert delete", GROUP_ALERT);
    public static final GroupKey KEY_HISTORY_TRADE_LOAD = new GroupKey("History trade (load)", GROUP_HISTORY);
    public static final GroupKey KEY_HISTORY_ORDER_LOAD = new GroupKey("History order (load)", GROUP_HISTORY);
    /**
     * The %s is filled by getPositionAndOrdersKey with the current view mode, giving for example
     * Positions "Box view" (load).
     */
    public static final GroupKey KEY_POSITIONS_LOAD = new GroupKey("Positions \"%s\" (load)", GROUP_POSITIONS);
    /**
     * Filled with the mode being left and the mode being entered by
     * getPositionAndOrdersAmalgamateChangeKey.
     */
    public static final GroupKey KEY_POSITIONS_AMALGAMATE_CHANGE_MODE = new GroupKey("Positions amalgamate change (%s -> %s)", GROUP_POSITIONS);
    public static final GroupKey KEY_SINGLE_POSITION_LOAD = new GroupKey("Single position (load)", GROUP_SINGLE_POSITION);
    public static final GroupKey KEY_SINGLE_POSITION_CLOSE = new GroupKey("Single position close", GROUP_SINGLE_POSITION);
    public static final GroupKey KEY_NEWS_LOAD = new GroupKey("News (load)", GROUP_NEWS);
    public static final GroupKey KEY_ECONOMIC_CALENDAR = new GroupKey("Economic calendar (load)", GROUP_MORE);
    public static final GroupKey KEY_ACCOUNT_FOUNDING = new GroupKey("Account founding (load)", GROUP_MORE);
    public static final GroupKey KEY_UPDATE_DETAILS = new GroupKey("Update details (load)", GROUP_MORE);
    public static final GroupKey KEY_VIEW_STATEMENT = new GroupKey("View statement (load)", GROUP_MORE);
    public static final GroupKey KEY_LIVE_CHAT = new GroupKey("Live Chat (load)", GROUP_MORE);
    public static final GroupKey KEY_HELP = new GroupKey("Help (load)", GROUP_MORE);
    public static final GroupKey KEY_STOP_AND_LIMIT_LOAD = new GroupKey("Stop/Limit (load)", GROUP_MORE);
    /**
     * These three templates take the old mode then the new mode, as in "Watchlists view mode
     * change (Plain view -> Box view)".
     */
    public static final GroupKey KEY_WATCHLISTS_VIEW_CHANGE_MODE = new GroupKey("Watchlists view mode change (%s -> %s)", GROUP_WATCHLIST);
    public static final GroupKey KEY_POSITION_VIEW_CHANGE_MODE = new GroupKey("Positions view mode change (%s -> %s)", GROUP_POSITIONS);
    public static final GroupKey KEY_MINI_CHART_VIEW_CHANGE_MODE = new GroupKey("Mini chart view mode change (%s -> %s)", GROUP_WATCHLIST);
    public static final GroupKey KEY_FEEDBACK_SUBMIT = new GroupKey("Feedback submit", GROUP_FEEDBACK);
    public static final GroupKey KEY_ACCOOUNT_INFO_LOAD = new GroupKey("Account Information", GROUP_NAVIGATION_BAR);
    public static final GroupKey KEY_ADD_FUNDS = new GroupKey("Add/Withdraw Funds", GROUP_ACCOUNT);


    /**
     * The inline entries have the exact label openKeyFromOrigin builds from the matching "(load)"
     * key, including its two spaces: "Chart (load)" is cut before "(" to "Chart " and then gets "
     * (open)" appended, so GroupKey equality on label and group matches them.
     */
    public static final GroupKey[] GA_PERFORMANCE_KEYS = {
            KEY_APP_CREATE,
            KEY_LOG_IN,
            KEY_TRADE_DO_SUCCESSFUL,
            KEY_ORDER_PLACE_SUCCESSFUL,
            new GroupKey("Market information  (open)", GROUP_MARKET),
            KEY_MARKET_INFORMATION_LOAD,
            new GroupKey("Chart  (open)", GROUP_CHART),
            KEY_CHART_LOAD,
            KEY_MODIFY_CHART_PERIOD,
            new GroupKey("History trade  (open)", GROUP_HISTORY),
            KEY_HISTORY_TRADE_LOAD,
            new GroupKey("History order  (open)", GROUP_HISTORY),
            KEY_HISTORY_ORDER_LOAD,
            new GroupKey("News  (open)", GROUP_NEWS),
            KEY_NEWS_LOAD,
            new GroupKey("Economic calendar  (open)", GROUP_MORE),
            KEY_ECONOMIC_CALENDAR
    };

    /**
     * Captures a letter label and the first digit run after a colon, so "MemTotal:  3800000 kB"
     * yields group 1 "MemTotal" and group 2 "3800000"; used to read the kB figure from
     * /proc/meminfo.
     */
    private static final Pattern EXEC_PATTERN = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");


    /**
     * One holder per distinct key; the map is only read or grown inside synchronized(mData) in
     * ofKey and getHolders, while each holder guards its own counters.
     */
    private static final HashMap<GroupKey, AnalyzeHolder> mData = new HashMap<GroupKey, AnalyzeHolder>();
    /**
     * Checked by start, stop and insert only; dump and dumpToFile still report whatever was
     * recorded before the flag went off.
     */
    private static boolean isEnable = false;

    /**
     * Turns recording on when the stored preference is true, using the debug flag as default when
     * it was never set, or whenever the controller's GA state is anything other than disabled, so
     * that state enables recording even if the preference is false.
     */
    public static void initialize(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        isEnable = preferences.getBoolean("preference_analyze_performance", Common.isDebug(context)) || isGAEnable();
    }

    private static boolean isGAEnable() {
        return Controller.getInstance().getGAState() != CommonController.GA_ANDROID_DISABLE;
    }

    /**
     * Returns a fresh snapshot: holders without samples, including recycled ones whose count is
     * -1, are left out; groups come in TreeMap string order and each list is sorted by label. The
     * lists are new but hold the live holder objects, so their figures can still change after
     * return. Holding mData during the build stops keys from being added mid-iteration.
     */
    public static Map<String, ArrayList<AnalyzeHolder>> getHolders() {
        synchronized (mData) {
            TreeMap<String, ArrayList<AnalyzeHolder>> dataTreeMap = new TreeMap<String, ArrayList<AnalyzeHolder>>();
            for(AnalyzeHolder holder : mData.values()) {
                if(holder.isValid()) {
                    String group = holder.getKey().getGroup();
                    ArrayList<AnalyzeHolder> holderArrayList;
                    if(!dataTreeMap.containsKey(group)){
                        holderArrayList = new ArrayList<AnalyzeHolder>();
                        dataTreeMap.put(group, holderArrayList);
                    } else {
                        holderArrayList = dataTreeMap.get(group);
                    }
                    holderArrayList.add(holder);
                }
            }
            for (String key : dataTreeMap.keySet()) {

                // Sorts by the raw label string, so "Trade do" comes before "Trade do (error)"
                // because a shorter prefix sorts first.
                Collections.sort(dataTreeMap.get(key), new Comparator<AnalyzeHolder>() {

                    @Override
                    public int compare(AnalyzeHolder lhs, AnalyzeHolder rhs) {
                        return lhs.getKey().Key.compareTo(rhs.getKey().Key);
                    }
                });
            }
            return dataTreeMap;
        }
    }

    /**
     * Overrides whatever initialize computed; data already recorded is kept in either case.
     */
    public static void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * Creates the holder on first use, so start is the call that brings a key into the map;
     * calling it again before stop restarts the clock from now and discards the earlier start.
     */
    public static void start(GroupKey key) {
        if (!isEnable)
            return;
        final AnalyzeHolder holder = ofKey(key, true);
        if (holder != null)
            holder.start();
        else
            Log.e(TAG, "start: key not found - " + key);
    }

    /**
     * Does not create a holder, so stopping a key that was never started or inserted only logs an
     * error; a holder whose clock is not running ignores the call.
     */
    public static void stop(GroupKey key) {
        if (!isEnable)
            return;
        final AnalyzeHolder holder = ofKey(key, false);
        if (holder != null)
            holder.stop();
        else
            Log.e(TAG, "stop: key not found - " + key);
    }

    /**
     * Measures from the origin's start time but books the sample under changeKey, creating it if
     * needed, and leaves the origin's clock running unless recycleOrigin resets it. Example:
     * origin started at 1000 ms and this runs at 1350 ms, so changeKey gets a 350 ms sample. An
     * existing origin that is not started is skipped silently.
     */
    public static void stop(GroupKey originKey, GroupKey changeKey, boolean recycleOrigin) {
        if (!isEnable)
            return;
        final AnalyzeHolder origin = ofKey(originKey, false);
        if (origin != null && origin.isStarted()) {
            ofKey(changeKey, true).insert(System.currentTimeMillis() - origin.startTime);
            if(recycleOrigin)
                origin.recycle();
        } else if (origin == null)
            Log.e(TAG, "stop replace: key not found - " + originKey);
    }

    private static boolean isNeedGATrack(GroupKey originKey) {
        if (isGAEnable()) {
            for (GroupKey performanceKey : GA_PERFORMANCE_KEYS) {
                if (performanceKey.equals(originKey))
                    return true;
            }
        }
        return false;
    }

    /**
     * For durations measured elsewhere; the value is treated as milliseconds, the unit the HTML
     * report divides by 1000 to show seconds.
     */
    public static void insert(GroupKey key, long time) {
        if (!isEnable)
            return;
        final AnalyzeHolder holder = ofKey(key, true);
        if (holder != null)
            holder.insert(time);
        else
            Log.e(TAG, "insert: key not found - " + key);
    }

    /**
     * Single place where the map is read or grown; with create false an unknown key returns null,
     * which is how stop detects and logs missing keys.
     */
    private static AnalyzeHolder ofKey(GroupKey key, boolean create) {
        synchronized (mData) {
            AnalyzeHolder holder = mData.get(key);
            if (holder == null && create) {
                holder = new AnalyzeHolder(key);
                mData.put(key, holder);
            }
            return holder;
        }
    }

    /**
     * Logs every label with its average in milliseconds, in group then label order, using the
     * snapshot from getHolders.
     */
    public static void dump() {
        final Map<String, ArrayList<AnalyzeHolder>> dataTreeMap = getHolders();
        for (String group : dataTreeMap.keySet()) {
            for (AnalyzeHolder holder : dataTreeMap.get(group)) {
                final String log = holder.mKey.getKey() + ": " + holder.average();
                Log.e(TAG, log);
            }
        }
    }

    /**
     * Targets the app's private files directory built from the package name; the overload falls
     * back to external storage if that directory cannot be written.
     */
    public static void dumpToFile() {
        final File dumpFile = new File(String.format("/data/data/%s/files", Controller.getInstance().getApplication().getPackageName()));
        dumpToFile(dumpFile);
    }

    /**
     * Writes ci_dump.html holding a device table followed by one row per operation under group
     * headers, then copies it into a CIF folder on external storage when that is writable.
     * IOExceptions are printed and swallowed, so the caller gets no failure signal beyond the
     * missing log line and toast.
     */
    public static void dumpToFile(File dumpFilePath) {
        // FileWriter needs existing and readable path, so we'll create just in case
        dumpFilePath.mkdirs();
        // check correct permissions
        File path = null;
        // The requested directory is used only if mkdirs left it existing and writable; otherwise
        // the external storage root is tried instead.
        if (dumpFilePath.exists() && dumpFilePath.canWrite()) {
            path = dumpFilePath;
        } else {
            path = Environment.getExternalStorageDirectory();
        }
        if (path != null && path.canWrite()) {
            try {

                File dumpFile = new File(path, "ci_dump.html");
                // The snapshot is taken once, before writing, so operations recorded during the
                // dump do not appear in this file.
                final Map<String, ArrayList<AnalyzeHolder>> dataTreeMap = getHolders();
                FileWriter writer = new FileWriter(dumpFile);

                // kk prints hours as 1 to 24, and the timestamp is rendered in the device's
                // default time zone with US locale conventions.
                final SimpleDateFormat localDateFormat = new SimpleDateFormat("kk:mm:ss dd-MM-yyy z", Locale.US);
                localDateFormat.setTimeZone(TimeZone.getDefault());
                writer.write(String.format(HTML_FILE_HEADER, localDateFormat.format(new Date(System.currentTimeMillis()))));
                writer.write("<p></p>");
                writer.write(HTML_DEVICE_ROW_HEADER);
                // System properties give kernel-level OS values, while the Build fields below
                // identify the device and its hardware.
                writer.write(String.format(HTML_DEVICE_ROW, "OS version", System.getProperty("os.version")));
                writer.write(String.format(HTML_DEVICE_ROW, "OS name ", System.getProperty("os.name")));
                writer.write(String.format(HTML_DEVICE_ROW, "API level", Build.VERSION.SDK_INT));
                writer.write(String.format(HTML_DEVICE_ROW, "Device", Build.DEVICE));
                writer.write(String.format(HTML_DEVICE_ROW, "Model", Build.MODEL));
                writer.write(String.format(HTML_DEVICE_ROW, "Product", Build.PRODUCT));
                writer.write(String.format(HTML_DEVICE_ROW, "Manufacturer", Build.MANUFACTURER));
                writer.write(String.format(HTML_DEVICE_ROW, "Hardware", Build.HARDWARE));
                // Build.SUPPORTED_ABIS exists only from API 21, so older devices get no CPU_ABI
                // row rather than a crash.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    writer.write(String.format(HTML_DEVICE_ROW, "CPU_ABI", Arrays.toString(Build.SUPPORTED_ABIS)));
                }
                writer.write(String.format(HTML_DEVICE_ROW, "Connection type", getNetworkType()));
                writer.write(String.format(HTML_DEVICE_ROW, "Max. heap", Common.formatSize(Runtime.getRuntime().maxMemory())));
                // Used heap is the heap currently reserved minus its free part: total 64 MB with
                // 20 MB free reports 44 MB.
                writer.write(String.format(HTML_DEVICE_ROW, "Used heap", Common.formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
                writer.write(String.format(HTML_DEVICE_ROW, "Free heap", Common.formatSize(Runtime.getRuntime().freeMemory())));
                writer.write(String.format(HTML_DEVICE_ROW, "Max. native heap", Common.formatSize(Debug.getNativeHeapSize())));
                writer.write(String.format(HTML_DEVICE_ROW, "Used native heap", Common.formatSize(Debug.getNativeHeapAllocatedSize())));
                writer.write(String.format(HTML_DEVICE_ROW, "Free native heap", Common.formatSize(Debug.getNativeHeapFreeSize())));

                // These flags decide below whether "unknown" rows are written, covering both empty
                // output and an exception part way through the probes.
                boolean cpuInformationFilled = false;
                boolean ramInformationFilled = false;
                try {
                    // Reads the kernel's CPU listing through a shell cat; the result of Common.sts
                    // on the process output is checked for null and split into lines.
                    final Process cpuInfo = Runtime.getRuntime().exec("cat /proc/cpuinfo");
                    final String cpuInfoResult = Common.sts(cpuInfo.getInputStream());
                    if (cpuInfoResult != null) {
                        final String[] result = cpuInfoResult.split("\n");

                        for (String line : result) {
                            // The first line containing "processor" triggers one frequency read
                            // and ends the scan, so at most one CPU row is written, and the flag
                            // is set even when the frequency file gave nothing.
                            if (line.contains("processor")) {
                                // Get CPU frequency and write it; only the first CPU is reported
                                for (int i = 0; i < 1; i++) {
                                    // cpufreq exposes one directory per core number, so with i at
                                    // 0 this reads the first core's maximum frequency.
                                    final Process freqProcess = Runtime.getRuntime().exec(String.format("cat /sys/devices/system/cpu/cpu%s/cpufreq/cpuinfo_max_freq", i));
                                    final String freqProcessResult = Common.sts(freqProcess.getInputStream());
                                    if (freqProcessResult != null) {
                                        final String[] freqInformation = freqProcessResult.split("\n");
                                        // continue skips to the next core number rather than
                                        // writing a row for empty output.
                                        if (freqInformation.length == 0 || TextUtils.isEmpty(freqInformation[0]))
                                            continue;
                                        // cpuinfo_max_freq is in kHz, so dividing by 1000 gives
                                        // MHz: 1800000 becomes 1800.0 MHz.
                                        final double freqInMhz = Long.valueOf(freqInformation[0].trim()) / 1000.d;
                                        writer.write(String.format(HTML_DEVICE_ROW, String.format("CPU #%s", i), String.format("%s MHz", freqInMhz)));
                                    }
                                }
                                cpuInformationFilled = true;
                                break;
                            }
                        }
                    }


                    // Runs in the same try as the CPU probe, so an exception there means the RAM
                    // figure is never read.
                    final Process memProcess = Runtime.getRuntime().exec("cat /proc/meminfo");
                    final String memProcessResult = Common.sts(memProcess.getInputStream());
                    if (memProcessResult != null) {
                        final String[] memProcessResultLines = memProcessResult.split("\n");
                        if(memProcessResultLines.length > 0) {
                            for(String line : memProcessResultLines) {
                                // Each matching line writes a RAM row; the kernel normally reports
                                // MemTotal once.
                                if(line.contains("MemTotal")) {
                                    // Get all ram and write it
                                    final Matcher m = EXEC_PATTERN.matcher(line);
                                    m.find();
                                    // MemTotal is given in kB, so it is scaled to bytes for
                                    // Common.formatSize: 3800000 kB becomes 3891200000 bytes.
                                    final long kbMemorySize = Long.valueOf(m.group(2));
                                    String memory = Common.formatSize(kbMemorySize * 1024);
                                    writer.write(String.format(HTML_DEVICE_ROW, "RAM", memory));
                                    ramInformationFilled = true;
                                }
                            }
                        }
                    }


                } catch (Exception e) {
                    // Catches anything from the shell probes, such as a failed number parse or a
                    // MemTotal line the pattern does not match, so the report is still completed;
                    // rows not yet written fall back to "unknown" below.
                    e.printStackTrace();
                }
                // Placeholder rows keep the device table complete when a probe produced nothing or
                // threw.
                if (!cpuInformationFilled)
                    writer.write(String.format(HTML_DEVICE_ROW, "CPU", "unknown"));

                if (!ramInformationFilled)
                    writer.write(String.format(HTML_DEVICE_ROW, "RAM", "unknown"));

                writer.write("</table>");
                writer.write("<p></p>");

                writer.write(HTML_HEADER);

                for (String group : dataTreeMap.keySet()) {
                    // GroupKey turns a null group into an empty string, and such keys are listed
                    // here under "No group".
                    final String groupTitle = TextUtils.isEmpty(group) ? NO_GROUP : group;
                    writer.write(String.format(HTML_GROUP_HEADER, groupTitle));
                    for (AnalyzeHolder holder : dataTreeMap.get(group)) {
                        // Values are stored in milliseconds and shown in seconds: samples of 200
                        // and 600 ms give count 2, min 0.2, max 0.6 and average 0.4.
                        writer.write(
                                String.format(HTML_ROW, holder.mKey.getKey(), holder.getCallCount(), holder.min() / 1000.d, holder.max() / 1000.d, holder.average() / 1000.d)
                        );
                    }
                }

                writer.write("</table></body></html>");

                // The writer is flushed and closed before copying, so the copy below sees the
                // finished file.
                writer.flush();
                writer.close();

                String dumpFilePathString = null;
                // copy file to external storage
                File externalStoragePath = Environment.getExternalStorageDirectory();
                // When external storage is writable the report is copied there and that path is
                // announced; otherwise the announced path is the file written above.
                if (externalStoragePath != null && externalStoragePath.canWrite()) {
                    String extStoragePath = externalStoragePath.getPath();
                    // Sometimes you can't access to external storage "android/data/data/com...".
                    // So, let's redirect to real place for this
                    final File redirectedSdCard = new File("/storage/emulated/legacy/");
                    if (extStoragePath.startsWith("/storage/emulated/") && redirectedSdCard.exists() && redirectedSdCard.canWrite()) {
                        extStoragePath = redirectedSdCard.getPath();
                    }
                    File dumpFolder = new File(extStoragePath, "CIF");
                    dumpFolder.mkdirs();
                    File dumpTarget = new File(dumpFolder, "ci_dump.html");
                    // Any earlier report at the target is removed first, so the copy starts from
                    // no file.
                    if (dumpTarget.exists()) dumpTarget.delete();

                    Common.copy(dumpFile, dumpTarget);
                    dumpFilePathString = dumpTarget.getPath();
                } else {
                    dumpFilePathString = dumpFile.getPath();
                }

                // The message carries the final path and a timestamp in hour_minute_day_month_year
                // form meant as the local file name for the pulled copy.
                final String execLog =
                        String.format(FILE_DUMP_MESSAGE, dumpFilePathString, new SimpleDateFormat("kk_mm_dd_MM_yyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis())));
                Log.e(TAG, execLog);
                // Toast.makeText needs a thread with a Looper, so dumpToFile must run on such a
                // thread; elsewhere it throws here, after the file has been written, and that
                // exception is not caught by the IOException handler.
                Toast.makeText(Controller.getInstance().getApplication(), execLog, Toast.LENGTH_LONG).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Can't  write file to storage!");
        }
    }

    /**
     * Keeps the origin's statistics; only the order screen passes true to the other overload.
     */
    private static void doActivityRecord(GroupKey groupKey) {
        doActivityRecord(groupKey, false);
    }

    /**
     * Books the time from the origin key's start to now under its "(open)" variant; with
     * removeOrigin the origin holder is recycled, which drops it from reports.
     */
    private static void doActivityRecord(GroupKey groupKey, boolean removeOrigin) {
        final GroupKey openGroupKey = openKeyFromOrigin(groupKey);
        stop(groupKey, openGroupKey, removeOrigin);
    }

    /**
     * Cuts the label before its first "(" and appends " (open)": "Order (load)" becomes "Order
     * (open)" with two spaces, while a label without "(" such as "Search" becomes "Search (open)".
     * The group is kept unchanged.
     */
    private static GroupKey openKeyFromOrigin(GroupKey originKey) {
        final String origin = originKey.getKey();
        final int indexOfRecord = origin.indexOf("(");
        final String openGroupKey = indexOfRecord != -1 ? origin.substring(0, indexOfRecord) : origin;
        final String key = String.format("%s (open)", openGroupKey);
        return new GroupKey(key, originKey.getGroup());
    }

    // positions and orders

    public static GroupKey getPositionAndOrdersKey(Context context) {
        // Reads the same preference the positions screen uses: true gives "Plain view", false
        // gives "Box view", so each mode is timed under its own holder.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new GroupKey(
                String.format(
                        KEY_POSITIONS_LOAD.getKey(),
                        preferences.getBoolean("preference_alternative_positions_view", Controller.defaultAlternativeMarketsView)
                                ? "Plain view" : "Box view"
                ),
                KEY_POSITIONS_LOAD.getGroup());
    }

    /**
     * The argument names the mode being left: true gives "(Amalgamate -> Not amalgamate)", false
     * the reverse.
     */
    public static GroupKey getPositionAndOrdersAmalgamateChangeKey(boolean amalgamate) {
        return new GroupKey(
                String.format(KEY_POSITIONS_AMALGAMATE_CHANGE_MODE.getKey(), amalgamate ? "Amalgamate" : "Not amalgamate", amalgamate ? "Not amalgamate" : "Amalgamate"
                ),
                KEY_POSITIONS_AMALGAMATE_CHANGE_MODE.getGroup());
    }

    /**
     * True means the screen is leaving plain view, giving "(Plain view -> Box view)"; the watch
     * list version below follows the same rule.
     */
    public static GroupKey getPositionAndOrdersViewModeChangeKey(boolean plainView) {
        return new GroupKey(
                String.format(
                        KEY_POSITION_VIEW_CHANGE_MODE.getKey(),
                        plainView ? "Plain view" : "Box view", plainView ? "Box view" : "Plain view"
                ),
                KEY_POSITION_VIEW_CHANGE_MODE.getGroup());
    }

    public static GroupKey getWatchListsViewModeChangeKey(boolean plainView) {
        return new GroupKey(
                String.format(
                        KEY_WATCHLISTS_VIEW_CHANGE_MODE.getKey(),
                        plainView ? "Plain view" : "Box view", plainView ? "Box view" : "Plain view"
                ),
                KEY_WATCHLISTS_VIEW_CHANGE_MODE.getGroup());
    }

    /**
     * The old mode is read from the controller at call time, so this must be called before the
     * controller switches to newMode, or both sides show the new name. Codes 1 to 4 map to names;
     * any other code gives null, which String.format prints as "null".
     */
    public static GroupKey getMiniChartViewModeChangeKey(int newMode) {
        return new GroupKey(String.format(KEY_MINI_CHART_VIEW_CHANGE_MODE.getKey(),
                getMiniChartModeName(Controller.getInstance().getMiniChartType()), getMiniChartModeName(newMode)),
                KEY_MINI_CHART_VIEW_CHANGE_MODE.getGroup());
    }

    /**
     * Gives "Feedback submit (successful)" on success and "Feedback submit error" otherwise, both
     * in the feedback group.
     */
    public static GroupKey getFeedbackResultKey(boolean successful) {
        return new GroupKey(KEY_FEEDBACK_SUBMIT.getKey() + " " + (successful ? "(successful)" : "error"), KEY_FEEDBACK_SUBMIT.getGroup());
    }

    /**
     * original must hold two %s slots: KEY_MINI_CHART_LOAD with "Market A" and "1h" gives "Mini
     * chart load (Market A, 1h)" in the watch list group.
     */
    public static GroupKey getMiniChartPeriodKey(GroupKey original, String marketName, String period) {
        return new GroupKey(String.format(original.getKey(), marketName, period), original.getGroup());
    }


    /**
     * Created on first request and then reused, so the same listener instance is handed out every
     * time.
     */
    private static LifeCycleCallback.OnDispatchListener mDispatchListener;

    /**
     * Synchronized on the class so concurrent first calls cannot create two listeners.
     */
    static synchronized LifeCycleCallback.OnDispatchListener getDispatchListener() {
        if (mDispatchListener == null) {
            mDispatchListener = new LifeCycleCallback.OnDispatchListener() {
                @Override
                public void dispatchEvent(Activity activity, LifeCycleCallback.LifeRecord activityLifeTime, LifeCycleCallback.EVENT event) {
                    final Controller controller = Controller.getInstance();
                    // Acts only on RESUME while activityLifeTime.isCreated() is false. The first
                    // matching branch wins, so a more specific activity type must be tested before
                    // any type it extends.
                    if (event == LifeCycleCallback.EVENT.RESUME && !activityLifeTime.isCreated()) {
                        // Reaching the initial screen ends the sign-in timer, choosing the
                        // try-our-app key in prelogin mode and the log-in key otherwise; this uses
                        // a plain stop, not an "(open)" key.
                        if (activity.getClass().getCanonicalName().equals(
                                ActivityHelper.getInitialScreen(controller.getApplication()).getCanonicalName())) {
                            AppAnalyzer.stop(controller.isPreloginMode() ? KEY_TRY_OUR_APP : KEY_LOG_IN);
                        } else if (activity instanceof OpenDemoAccountActivity) {
                            doActivityRecord(KEY_OPEN_DEMO_ACCOUNT_LOAD);
                        } else if (activity instanceof ApplyForAccountActivity) {
                            doActivityRecord(KEY_CREATE_ACCOUNT_LOAD);
                        } else if (activity instanceof ForgottenPasswordActivity) {
                            doActivityRecord(KEY_FORGOTTEN_PASSWORD_LOAD);
                        } else if (activity instanceof WatchListEditActivity) {
                            doActivityRecord(KEY_EDIT_WATCH_LIST_LOAD);
                        } else if (activity instanceof DetailedViewActivity) {
                            doActivityRecord(KEY_MARKET_DETAIL_LOAD);
                        } else if (activity instanceof MarketInformationLiteActivity) {
                            doActivityRecord(KEY_MARKET_INFORMATION_LOAD);
                        } else if (activity instanceof DealTicketActivity) {
                            doActivityRecord(KEY_TRADE_LOAD);
                        } else if (activity instanceof OrderActivity) {
                            // The order screen recycles its "(load)" holder, so only its "(open)"
                            // time appears in reports.
                            doActivityRecord(KEY_ORDER_LOAD, true);
                        } else if (activity instanceof TradeHistoryActivity) {
                            doActivityRecord(KEY_HISTORY_TRADE_LOAD);
                        } else if (activity instanceof PositionActivity) {
                            doActivityRecord(KEY_SINGLE_POSITION_LOAD);
                        } else if (activity instanceof DealsListsActivity) {
                            // The same list screen shows orders or positions, chosen by whether
                            // its intent carries the orders-mode extra.
                            if (activity.getIntent() != null && activity.getIntent().hasExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE")) {
                                doActivityRecord(KEY_ORDERS_LOAD);
                            } else {
                                doActivityRecord(KEY_POSITIONS_LOAD);
                            }
                        } else if (activity instanceof PriceAlertListActivity) {
                            doActivityRecord(KEY_ALERTS_LOAD);
                        } else if (activity instanceof PriceAlertDealTicketActivity) {
                            doActivityRecord(KEY_ALERT_LOAD);
                        } else if (activity instanceof NewsListActivity) {
                            doActivityRecord(KEY_NEWS_LOAD);
                        } else if (activity instanceof EconomicCalendarActivity) {
                            doActivityRecord(KEY_ECONOMIC_CALENDAR);
                        } else if (activity instanceof HelpActivity) {
                            doActivityRecord(KEY_HELP);
                        } else if (activity instanceof LiveChatWebActivity) {
                            doActivityRecord(KEY_LIVE_CHAT);
                        } else if (activity instanceof HTMLAccountPageActivity) {
                            // This activity supplies its own key, so one activity class can report
                            // several account pages separately.
                            GroupKey key = ((HTMLAccountPageActivity) activity).getAnalyzeKey();
                            doActivityRecord(key);
                        }
                    }
                }
            };
        }
        return mDispatchListener;
    }

    /**
     * Wi-Fi and mobile are named; GPRS and EDGE report 2G, LTE reports 4G and any other mobile
     * subtype reports 3G. No active network, or any other connected type, reports "Unknown".
     */
    private static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) Controller.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wi-Fi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    default:
                        return "3G";
                }

            }
        }
        return "Unknown";
    }

    public static boolean isEnable() {
        return isEnable;
    }

    private static String getMiniChartModeName(int originType) {
        switch (originType) {
            case 1:
                return "Candle";
            case 2:
                return "Bar";
            case 3:
                return "Line";
            case 4:
                return "Mountain";
        }
        return null;
    }


    /**
     * Takes one %s, the formatted dump time.
     */
    private static final String HTML_FILE_HEADER = "<html><body><tr>\n" +
            "\t<td align=\"left\" style=\"padding-right: 20px;\"><font size=\"3\"><b>Sample Markets android application performance analysis</b></font></td>\n" +
            "</tr>\n" +
            "<p></p>\n" +
            "<tr>\n" +
            "\t<td align=\"left\" style=\"padding-right: 20px;\"><b><i>%s</i></b>\n" +
            "</tr>";
    private static final String HTML_DEVICE_ROW_HEADER =
            "<table>\n" +
                    "<th align=\"left\" style=\"padding-right: 20px;\">Device information</th>\n";
    /**
     * Takes two values, the row label and its value shown in bold.
     */
    private static final String HTML_DEVICE_ROW = "<tr>\n" +
            "\t\t<td style=\"padding-right: 20px;\">\n" +
            "\t\t\t<font size=\"2\">%s</font>\n" +
            "\t\t</td>\n" +
            "\t\t<td>\n" +
            "\t\t\t<font size=\"2\"><b>%s</b></font>\n" +
            "\t\t</td>\n" +
            "\t</tr>\n";
    private static final String HTML_HEADER = "<table border=\"1\" rules=\"all\">\n" +
            "\t<tr>\n" +
            "\t\t<th align=\"left\" style=\"padding-right: 20px;\">Operation</th>\n" +
            "\t\t<th align=\"left\" style=\"padding-right: 20px;\">Call count</th>\n" +
            "\t\t<th align=\"left\" style=\"padding-right: 20px;\">Min. time (sec)</th>\n" +
            "\t\t<th align=\"left\" style=\"padding-right: 20px;\">Max. time (sec)</th>\n" +
            "\t\t<th align=\"left\" style=\"padding-right: 20px;\">Avg. time (sec)</th>\n" +
            "\t</tr>\n";
    private static final String HTML_GROUP_HEADER = "<tr bgcolor=\"#b6d7a8\">\n" +
            "\t<td colspan=\"5\" ><i><b>%s</b></i></td>\n" +
            "</tr>";
    /**
     * Takes five values in this order: label, call count, minimum, maximum and average time.
     */
    private static final String HTML_ROW = "<tr>\n" +
            "\t<td bgcolor=\"#ffffff\"style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ffffff\" style=\"padding-right: 20px;\">%s</td>\n" +
            "\t<td bgcolor=\"#ead1dc\"><b>%s</b></td>\n" +
            "</tr>\n";
    /**
     * The first %s is the path on the device, the second the timestamp used for the local file
     * name.
     */
    private static final String FILE_DUMP_MESSAGE = "Dump finished! You can pull file with command: adb -d pull %s C:\\CI_dumps\\%s.html";
    private static final String NO_GROUP = "No group";

    /**
     * Running statistics for one key. start, stop, insert and the getters synchronize on the
     * holder, while isStarted, isValid and recycle read or write fields without that lock.
     */
    public static class AnalyzeHolder {

        /**
         * Placeholder for "no value" in minimum, maximum and start time; a running clock holds a
         * real timestamp instead.
         */
        public static final int NOT_SET = -1;

        private int callCount;
        /**
         * Sum of all sample durations in milliseconds, divided by callCount to give the average.
         */
        private long times = 0;
        private long maxTime = NOT_SET;
        private long minTime = NOT_SET;
        private long startTime = NOT_SET;
        private final GroupKey mKey;

        AnalyzeHolder(GroupKey key) {
            mKey = key;
        }

        public GroupKey getKey() {
            return mKey;
        }

        /**
         * Overwrites any running start, so only the latest start counts toward the next stop.
         */
        public synchronized AnalyzeHolder start() {
            final String log = "start: " + mKey.getKey();
            Log.d(TAG, log);
            this.startTime = System.currentTimeMillis();
            return this;
        }

        /**
         * Clears the start time after booking the sample, so a second stop is ignored: start at
         * 5000 ms and stop at 5420 ms inserts 420, and another stop inserts nothing.
         */
        public synchronized AnalyzeHolder stop() {
            if (startTime != NOT_SET) {
                final String log = "stop: " + mKey.getKey();
                Log.d(TAG, log);
                insert(System.currentTimeMillis() - startTime);
                startTime = NOT_SET;
            }
            return this;
        }

        /**
         * The first sample sets both bounds, because maxTime starts at -1 and minTime is replaced
         * while NOT_SET. Samples 300 then 100 leave min 100, max 300, total 400, count 2 and
         * average 200.
         */
        public synchronized AnalyzeHolder insert(long time) {
            if (time > maxTime)
                maxTime = time;
            if (time < minTime || minTime == NOT_SET)
                minTime = time;
            times += time;
            callCount++;
            final String log = "insert: " + mKey.getKey() + ", time: " + time + " ms, average: " + average() + " ms, count: " + callCount;
            Log.d(TAG, log);
            return this;
        }

        public boolean isStarted() {
            return startTime != NOT_SET;
        }

        public boolean isValid() {
            return callCount > 0;
        }

        public synchronized int getCallCount() {
            return callCount;
        }

        public synchronized long min() {
            return minTime;
        }

        public synchronized long max() {
            return maxTime;
        }

        /**
         * Integer division truncates: a total of 1001 over 2 calls gives 500. A zero total returns
         * 0 without dividing, which also covers a fresh holder with no calls.
         */
        public synchronized long average() {
            return times != 0 ? times / callCount : times;
        }

        /**
         * Resets every field to a placeholder; callCount -1 makes isValid false, so getHolders and
         * the reports leave this holder out, though it stays in the map under its key.
         */
        public void recycle() {
            callCount = -1;
            minTime = NOT_SET;
            maxTime = NOT_SET;
            times = NOT_SET;
            startTime = NOT_SET;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" +
                    Integer.toHexString(hashCode()) + "{" + mKey +
                    "}: isValid = " + isValid() + ", isStarted = " + isStarted();
        }
    }

    /**
     * Identity of a measured operation, a label plus a group, used as the key of the shared holder
     * map. The label is fixed; validate replaces a null group with an empty string in the
     * constructor and again in each getter.
     */
    public static class GroupKey {

        private final String Key;
        private String Group;

        public GroupKey(String key, String group) {
            this.Key = key;
            this.Group = group;
            validate();
        }

        public String getKey() {
            validate();
            return Key;
        }

        public String getGroup() {
            validate();
            return Group;
        }

        private GroupKey validate() {
            if (Group == null)
                Group = "";
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            else if (o instanceof GroupKey) {
                final GroupKey key = (GroupKey) o;
                // Equal only when both label and group match; any object that is not a GroupKey
                // falls back to identity comparison.
                return !(!Key.equals(key.getKey()) || !Group.equals(key.getGroup()));
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // Adds the two string hashes, so keys that are equal under equals always share a hash
            // code.
            return Key.hashCode() + Group.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "@" +
                    Integer.toHexString(hashCode()) + ": key = " + Key + ", group = " + Group;
        }
    }

}
