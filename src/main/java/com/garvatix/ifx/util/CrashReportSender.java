package com.garvatix.ifx.util;

import android.text.TextUtils;
import android.util.TypedValue;

import com.garvatix.ifx.R;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.IOException;

public class CrashReportSender implements ReportSender {

	private static final String TAG = "CrashReportSender";

	private final TradingApplication mContext;

	public CrashReportSender(TradingApplication context) {
		mContext = context;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		sendToAppCenter(report);
	}

	/**
	 * Sends nothing when the theme gives no secret. All exceptions are caught and printed; a
	 * failed upload reaches the crash reporter as a ReportSenderException, so it keeps the report.
	 */
	private void sendToAppCenter(CrashReportData report) throws ReportSenderException {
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
			if (e instanceof IOException) {
				throw new ReportSenderException("App Center upload failed", e);
			}
		}
	}
}
