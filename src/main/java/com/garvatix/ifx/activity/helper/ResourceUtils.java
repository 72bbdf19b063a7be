/*
 * Applies theme-defined tab text colors to buttons and formats resource strings. Both color
 * methods read a color-state-list resource id from the TabsAttrs styleable of the current theme
 * and set it as the button's text colors.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.widget.Button;

import com.garvatix.ifx.R;

public class ResourceUtils {

	/**
	 * Reads the resource id at index 2 of TabsAttrs; applySelectedTabTextColor does the same with
	 * index 3.
	 */
	public static void applyNormalTabTextColor(Context context, Button tabButton) {

		TypedArray attributes = context.obtainStyledAttributes(R.styleable.TabsAttrs);

		int attrTabText = attributes.getResourceId(2, 0);
		XmlResourceParser parser = context.getResources().getXml(attrTabText);

		ColorStateList tabTextColorList;
		try {
			tabTextColorList = ColorStateList.createFromXml(context.getResources(), parser);
		} catch (Exception e) {
			tabTextColorList = ColorStateList.valueOf(0);
			e.printStackTrace();
		} finally {
			parser.close();
		}

		tabButton.setTextColor(tabTextColorList);

		attributes.recycle();
	}

	public static void applySelectedTabTextColor(Context context, Button tabButton) {

		TypedArray attributes = context.obtainStyledAttributes(R.styleable.TabsAttrs);

		int attrTabText = attributes.getResourceId(3, 0);
		XmlResourceParser parser = context.getResources().getXml(attrTabText);

		ColorStateList tabTextColorList;
		try {
			tabTextColorList = ColorStateList.createFromXml(context.getResources(), parser);
		} catch (Exception e) {
			tabTextColorList = ColorStateList.valueOf(0);
			e.printStackTrace();
		} finally {
			parser.close();
		}

		tabButton.setTextColor(tabTextColorList);

		attributes.recycle();
	}

	/**
	 * The resource string serves as the format pattern and is formatted in the default locale.
	 */
	public static String format(Context context, int key, Object... args) {
		return String.format(context.getResources().getString(key), args);
	}

}
