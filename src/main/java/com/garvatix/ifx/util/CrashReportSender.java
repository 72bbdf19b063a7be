package com.garvatix.ifx.util;

import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.ifx.R;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public class CrashReportSender implements ReportSender {

	private static final String TAG = "CrashReportSender";

	private final TradingApplication mContext;

	public CrashReportSender(TradingApplication context) {
		mContext = context;
	}

	@Override
	public void send(CrashReportData report) {
		sendToAppCenter(report);
	}

	/**
	 * Sends nothing when the theme gives no secret. All exceptions are caught and printed, so a
	 * failed upload never reaches the crash reporter.
	 */
	private void sendToAppCenter(CrashReportData report) {
		try {
			TypedValue v = new TypedValue();
			mContext.getTheme().resolveAttribute(R.attr.app_center_secret_id, v, true);
			CharSequence secret_id = v.coerceToString();

			if (TextUtils.isEmpty(secret_id)) {
				return;
			}

			final AppCenterHelper appCenterHelper = AppCenterHelper.INSTANCE;
			AppCenterErrorBody appCenterErrorBody = appCenterHelper.createAppCenterErrorBody(report);
			appCenterHelper.sendErrorReport(secret_id.toString(), appCenterHelper.getInstallationID(report), appCenterErrorBody);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
