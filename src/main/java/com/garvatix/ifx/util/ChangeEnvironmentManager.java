/*
 * Gates a hidden environment changer behind two checks. A touch held on an indicator view for more
 * than three seconds sets an activation flag. Login credentials are compared as MD5 hex strings
 * against a username and three passwords read from string resources. needToShowEnvironmentChanger
 * walks through the three passwords in order across calls, while canBeHandled accepts any one of
 * them once activation has happened.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.garvatix.ifx.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChangeEnvironmentManager {

	private static final int longClickDuration = 3000; // 3 seconds
	private boolean inputActivated;
	private long touchActionDownTime;
	private int currentInputStep = 0;
	/**
	 * These fields are static, so every instance shares them and each new instance overwrites them
	 * with its own context's resources.
	 */
	private static String requiredUsername = "";
	private static List<String> requiredPasswordsList = new ArrayList<String>();

	public ChangeEnvironmentManager(Context context) {
		requiredUsername =  context.getString(R.string.change_environment_username);
		requiredPasswordsList = Arrays.asList(context.getString(R.string.change_environment_password1),
				context.getString(R.string.change_environment_password2),
				context.getString(R.string.change_environment_password3));
	}

	public boolean canBeHandled(String username, String password) {
		// Needs the long press from handleActivation first; after that, any of the three stored
		// passwords passes.
		return inputActivated && getHash(username).equals(requiredUsername) && requiredPasswordsList.contains(getHash(password));
	}

	public boolean needToShowEnvironmentChanger(String username, String password) {
		if (inputStepsCompleted()) {
			return true;
		}
		// Each call must match the password at the current step: p1, p2, p3 over three calls
		// yields false, false, true, and any miss (p1 then p3) resets to step zero. Once complete,
		// later calls return true without checking input.
		if (getHash(username).equals(requiredUsername) && requiredPasswordsList.get(currentInputStep).equals(getHash(password))) {
			currentInputStep++;
			return inputStepsCompleted();
		} else {
			currentInputStep = 0;
			return false;
		}
	}

	public boolean inputStepsCompleted() {
		return currentInputStep == requiredPasswordsList.size();
	}

	public void handleActivation(final View environmentIndicator) {
		environmentIndicator.setClickable(true);
		environmentIndicator.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchActionDownTime = System.currentTimeMillis();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					// Time runs from the latest ACTION_DOWN; a release after more than 3000 ms
					// sets the flag, which nothing here clears.
					if(System.currentTimeMillis() - touchActionDownTime > longClickDuration){
						inputActivated = true;
					}
				}
				// Consuming every event, ACTION_DOWN included, is what lets ACTION_UP reach this
				// listener.
				return true;
			}
		});

	}

	private String getHash(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes());
			StringBuilder sb = new StringBuilder();
			byte[] result = digest.digest();
			for (byte b: result) {
				// Each byte is written by Integer.toHexString with no padding, so stored hashes
				// must use the same encoding to compare equal.
				sb.append(Integer.toHexString(b & 0xFF) );
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
