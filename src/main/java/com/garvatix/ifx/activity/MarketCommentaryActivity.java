/*
 * Builds a preference screen of market research entries, each either given a click handler or
 * removed, depending on what the Controller reports as available. A click in prelogin mode opens a
 * login prompt dialog instead of the content. The three Recognia entries share one path: the query
 * template of the configured link is filled with the user name, a GMT timestamp, a language code
 * and the account kind, then encrypted with a Triple DES key prepared in onCreate and sent as the
 * tkn parameter. initCipher runs in onCreate, before any click can happen, and a flag keeps its
 * outcome to decide whether the token is encrypted.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.ColoredPreferenceCategory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class MarketCommentaryActivity extends AppCompatPreferenceActivity {

	/**
	 * Charset name used to turn the key into bytes, to encode the plaintext and to URL-encode the
	 * token.
	 */
	private static final String UNICODE_FORMAT = "UTF8";
	public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
	/**
	 * Set once by initCipher; encryptRecognia re-initialises it with key on every call.
	 */
	private Cipher cipher;
	private SecretKey key;
	/**
	 * The UTF-8 bytes of this value become the DESede key; DESedeKeySpec needs at least 24 bytes
	 * and reads the first 24, so a shorter value makes initCipher throw.
	 */
	private static final String RECOGNIA_KEY = "YOUR_RECOGNIA_KEY_24CHAR";
	/**
	 * onCreate always overwrites this with the outcome of initCipher; getRecogniaLink reads it to
	 * choose between the encrypted and the plain token.
	 */
	private boolean cipherSuccesfullyInited = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.market_analysis);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			TextView actionBarTitle = (TextView) getLayoutInflater().inflate(R.layout.action_bar_title, null);
			actionBar.setCustomView(actionBarTitle);
			actionBarTitle.setText(getTitle());
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Any Throwable from key setup, such as a bad key length or an unsupported algorithm, is
		// caught so the screen still opens, and only the flag records the failure.
		try {
			initCipher();
			cipherSuccesfullyInited = true;

		} catch (Throwable e) {

			cipherSuccesfullyInited = false;
		}

		// The XML has to be inflated first, because the findPreference lookups below search the
		// inflated hierarchy.
		addPreferencesFromResource(R.xml.market_commentary_preferences);
		PreferenceScreen root = (PreferenceScreen) findPreference("preference_root");

		ColoredPreferenceCategory tradingCentral = (ColoredPreferenceCategory) findPreference("preference_build_settings");

		// Market Analysis
		final Preference marketAnalysis = findPreference("preference_market_analysis");

		// A null or empty link hides the entry, and also its category once nothing else is left in
		// it.
		boolean cannotShowMarketAnalysis = TextUtils.isEmpty(Controller.getInstance().getMarketAnalysisLink());
		if (cannotShowMarketAnalysis) {
			removePreference(root, "preference_build_settings", "preference_market_analysis");
		} else {
			marketAnalysis.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Prelogin mode is checked at click time rather than at creation, so a login
					// finished while this screen is open takes effect on the next click.
					if (!Controller.getInstance().isPreloginMode()) {
						startWebActivity(getString(R.string.market_commentary), Controller.getInstance()
								.getMarketAnalysisLink());
					} else {
						showLoginPrompt(R.string.login_to_market_commentary);
					}
					return true;
				}
			});
		}

		Preference reuters_insider = findPreference("preference_reuters_insider");

		// The Reuters entry opens a native activity; FLAG_ACTIVITY_CLEAR_TOP reuses an instance
		// already in the task rather than stacking a new one.
		if (Controller.getInstance().showReutersInsider()) {
			reuters_insider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!Controller.getInstance().isPreloginMode()) {
						Intent intent = new Intent(MarketCommentaryActivity.this, ReutersInsiderActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						showLoginPrompt(R.string.login_to_reuters_insider);
					}
					return true;
				}
			});
		} else {
			removePreference(root, "preference_thomson_reuters", "preference_reuters_insider");
		}

		// technical insight
		Preference recogniaTechnicalInsight = findPreference("preference_recognia_technical insight");
		// The three Recognia blocks follow the same pattern and all remove from the
		// preference_trading_central group, so that category disappears once its last child is
		// removed.
		if (Controller.getInstance().getRecogniaTechnicalInsight().isAvailable()) {
			recogniaTechnicalInsight.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!Controller.getInstance().isPreloginMode()) {
						startWebActivity(getResources().getString(R.string.trading_central_technical_insight),
								getRecogniaLink(Controller.getInstance().getRecogniaTechnicalInsight().getLink()));
					} else {
						showLoginPrompt(R.string.login_to_trading_central);
					}
					return true;
				}
			});
		} else {
			removePreference(root, "preference_trading_central", "preference_recognia_technical insight");
		}
		// featured ideas
		Preference recogniaFearuredIdeas = findPreference("preference_recognia_featured_ideas");
		if (Controller.getInstance().getRecogniaFeaturedIdeas().isAvailable()) {
			recogniaFearuredIdeas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!Controller.getInstance().isPreloginMode()) {
						startWebActivity(getResources().getString(R.string.trading_central_featured_ideas),
								getRecogniaLink(Controller.getInstance().getRecogniaFeaturedIdeas().getLink()));
					} else {
						showLoginPrompt(R.string.login_to_trading_central);
					}
					return true;
				}
			});
		} else {
			removePreference(root, "preference_trading_central", "preference_recognia_featured_ideas");
		}
		// analyst Views
		Preference recogniaAnalystViews = findPreference("preference_recognia_analyst_views");
		if (Controller.getInstance().getRecogniaAnalystViews().isAvailable()) {
			recogniaAnalystViews.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!Controller.getInstance().isPreloginMode()) {
						startWebActivity(getResources().getString(R.string.trading_central_analyst_views),
								getRecogniaLink(Controller.getInstance().getRecogniaAnalystViews().getLink()));
					} else {
						showLoginPrompt(R.string.login_to_trading_central);
					}
					return true;
				}
			});
		} else {
			removePreference(root, "preference_trading_central", "preference_recognia_analyst_views");
		}
	}

	private void startWebActivity(String title, String url) {
		MarketCommentaryWebActivity.start(this, title, url);
	}

	private String getRecogniaLink(String linkToFill) {
		// The link must contain a '?', otherwise index 1 is out of bounds; if it has a second '?',
		// everything after it is dropped.
		String splittedLinkToFill[] = linkToFill.split("\\?");
		String linkPath = splittedLinkToFill[0];
		String urlTemplate = splittedLinkToFill[1];
		Date currentDate = new Date();

		// The timestamp is 14 digits, from year to second, in GMT; Locale.US keeps the digits
		// ASCII whatever the device locale is.
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Example: for the template u={0}&t={3} and a user type of 0, the result is u= followed by
		// the account user name, then &t=Live; placeholders the template lacks are simply unused.
		String sUrl = urlTemplate
				.replace("{0}", Controller.getInstance().getClientAccountUserName())
				.replace("{1}", sdf2.format(currentDate))
				.replace("{2}", getRecogniaLanguageCode())
				.replace("{3}", getIntUserType() == 0 ? "Live" : "Demo");

		// When initCipher failed, the filled template is appended as it is instead of being
		// encrypted.
		if (cipherSuccesfullyInited) {
			return linkPath + "?tkn=" + encryptRecognia(sUrl);
		} else {
			return linkPath + "?tkn=" + sUrl;
		}
	}

	/**
	 * Collapses the controller's user type to 0 for 0 and to 1 for anything else, so 2 gives 1,
	 * which getRecogniaLink sends as Demo.
	 */
	private int getIntUserType() {
		return Controller.getInstance().getUserType() == 0 ? 0 : 1;
	}

	/**
	 * Maps the device language to the language code passed to Recognia.
	 */
	private String getRecogniaLanguageCode() {
		// Only the language part of the default locale counts, so zh_CN and zh_TW both give cs,
		// and any unlisted language such as de gives en.
		String localeLanguageCode = Locale.getDefault().getLanguage();
		String result;
		switch (localeLanguageCode) {
		case "ja":
			result = "ja";
			break;
		case "ar":
			result = "ar";
			break;
		case "zh":
			result = "cs";
			break;
		default:
			result = "en";
		}

		return result;
	}

	private void initCipher() throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException,
			InvalidKeySpecException, NoSuchPaddingException {
		byte[] arrayBytes;
		arrayBytes = RECOGNIA_KEY.getBytes(UNICODE_FORMAT);

		DESedeKeySpec ks;
		// Throws InvalidKeyException when fewer than 24 key bytes are supplied.
		ks = new DESedeKeySpec(arrayBytes);
		SecretKeyFactory skf;
		skf = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
		// The transformation names only the algorithm, so the mode and padding are the provider's
		// defaults.
		cipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);

		key = skf.generateSecret(ks);

	}

	private String encryptRecognia(String unencryptedString) {
		String encryptedString = null;
		try {

			// Initialising on each call resets the cipher, so every token is encrypted from a
			// fresh state.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] plainText = unencryptedString.getBytes(UNICODE_FORMAT);
			byte[] encryptedText = cipher.doFinal(plainText);

			// Base64.DEFAULT wraps lines and ends with a newline; URL encoding turns those, and
			// the characters +, / and =, into percent escapes so the token can sit in a query
			// string.
			encryptedString = URLEncoder.encode(Base64.encodeToString(encryptedText, Base64.DEFAULT), UNICODE_FORMAT);

		} catch (Exception e) {
			// On any failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return encryptedString;
	}

	/**
	 * groupKey must name a PreferenceGroup that exists under root; entityKey is looked up across
	 * the whole activity hierarchy.
	 */
	private void removePreference(PreferenceScreen root, String groupKey, String entityKey) {
		PreferenceGroup tradingCentral = (PreferenceGroup) root.findPreference(groupKey);
		tradingCentral.removePreference(findPreference(entityKey));

		// remove the whole entire group, if no children left
		if (tradingCentral.getPreferenceCount() == 0) {
			root.removePreference(tradingCentral);
		}
	}

	private void showLoginPrompt(int hintResId) {

		// define dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// get view
		final View dialogView = getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, null);

		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();

		// Must be requested before show, because window features cannot be requested once the
		// dialog's content has been installed.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// get views and data
		dialogView.findViewById(com.dralevan.investforex.R.id.dialogTitle).setVisibility(View.GONE);
		TextView dialogText = (TextView) dialogView.findViewById(com.dralevan.investforex.R.id.dialogMessage);
		Button cancelButton = (Button) dialogView.findViewById(com.dralevan.investforex.R.id.dialogButtonCancel);
		Button okButton = (Button) dialogView.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);
		// The left button, labelled OK, only closes the dialog; the right one, labelled Login,
		// closes it and starts the login flow through CityIndexActivity.startForResult.
		cancelButton.setText(R.string.ok);
		okButton.setText(R.string.login);

		// confugire views
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();

			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				CityIndexActivity.startForResult(MarketCommentaryActivity.this);

			}
		});
		// The hint text is the only part that varies between callers; each entry passes its own
		// string resource.
		dialogText.setText(hintResId);

		// show views
		dialog.show();
	}

}
