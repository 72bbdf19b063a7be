/*
 * Builds a RemoteViews for a layout resource, then walks that layout's XML and turns the custom
 * RemoteViews attributes on each element into setter calls (text color, text size, background
 * resource, image resource) aimed at the element's android:id. inflate(int) creates the
 * RemoteViews and opens the parser. inflate(XmlPullParser) finds the root start tag, applies its
 * attributes, and hands off to rInflate, which recurses through every descendant with the same
 * AttributeSet. All setter actions accumulate in the rView field, so one instance handles one
 * inflation at a time. While debugMode is on, LayoutChecker logs errors and warnings about
 * attribute values and style overrides that the widget host could not resolve.
 */
package com.garvatix.ifx.widget.inflator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.widget.RemoteViews;

import com.garvatix.ifx.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  RemoteView layouts
 *
 * NOTE:! Custom attributes must be namespaced with custom namespace (i.e. com.garvatix.ifx) alias in layouts
 *
 */
public class RViewInflater {

    /**
     * Target of every applyAppearance call. Each inflate(int) call replaces it, so a RemoteViews
     * returned earlier is not touched by later inflations.
     */
    private RemoteViews rView;
    private final String TAG = getClass().getSimpleName();
    /**
     * Compared with the package that owns an attribute's resource id, to recognise the app's own
     * custom attributes.
     */
    private final String appsNs = "com.garvatix.ifx";
    /**
     * Package name reported for framework attributes, used to recognise android: attributes.
     */
    private final String androidNsAlias = "android";
    /**
     * Namespace URI used to read android:id from the AttributeSet.
     */
    private final String androidNs = "http://schemas.android.com/apk/res/android";
    private final Context mContext;
    /**
     * Constant true, so LayoutChecker runs for every element and parser exceptions are logged
     * before being rethrown.
     */
    private final boolean debugMode = true;

    public RViewInflater(Context context) {
        mContext = context;
    }

    /**
     * Inflate RemoteViews based on xml layout. Please use only non styleable widgets
     * @param resourceId layout id
     * @return RemoteViews with inflated xml
     */
    public RemoteViews inflate(int resourceId) {
        // The RemoteViews is built from the same layout id, so the host inflates the real layout
        // and the parsed attributes only add setter actions on top of it.
        rView = new RemoteViews(mContext.getPackageName(), resourceId);
        // try-with-resources closes the XmlResourceParser even when inflation throws
        // InflateException.
        try (XmlResourceParser xml = mContext.getResources().getLayout(resourceId)) {
            return inflate(xml);
        }
    }

    /**
     * Inflate RemoteViews based on xml parser
     * @param parser - XmlPullParser
     * @return RemoteViews with inflated xml
     * @throws InflateException
     */
    private RemoteViews inflate(XmlPullParser parser) throws InflateException {
        // The AttributeSet reads from the parser, so it always reports the attributes of the
        // element the parser currently sits on. This is why one instance can be passed down the
        // whole recursion.
        final AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        try {
            // Skips prolog events such as the document start, whitespace and comments to reach the
            // root element.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            // A document with no elements reaches END_DOCUMENT here, and that is reported as an
            // inflation error.
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription()
                        + ": No start tag found!");
            }
            final String name = parser.getName();
            // The root element's attributes are applied before any child's.
            rView = applyAppearance(attrs, name);

            // Starting at the root's depth, rInflate consumes everything up to the root's closing
            // tag.
            rInflate(parser, attrs);
        } catch (XmlPullParserException e) {
            if (debugMode) {
                Log.e(TAG, "XmlPullParserException exception " + e.getMessage());
            }
            // Both checked exceptions are rethrown as the unchecked InflateException, so the
            // public inflate(int) declares nothing.
            throw new InflateException(e.getMessage(), e);
        } catch (IOException e) {
            if (debugMode) {
                Log.e(TAG, "IOException " + e.getMessage());
            }
            throw new InflateException(
                    parser.getPositionDescription()
                            + ": " + e.getMessage(), e);
        }
        return rView;
    }

    /**
     * Override RemoteView with attributes form layout
     * @param attrs - AttributeSet
     * @param name - element name
     * @return RemoteView with applied appearance
     */
    private RemoteViews applyAppearance(AttributeSet attrs, String name){

        // Obtain a typed array of attributes
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RemoteViews);
        LayoutChecker layoutChecker = new LayoutChecker(name, attrs);

        if(debugMode) {
            layoutChecker.checkLayout();
        }
        // An element that sets none of the RemoteViews styleable attributes adds no action.
        if (a == null || a.getIndexCount() <= 0) {
            a.recycle();
            return rView;
        }

        // Every setter addresses a view by id, so an element without android:id gets no action
        // even if it sets styled attributes. The -1 default marks absence.
        final int viewId = attrs.getAttributeResourceValue(androidNs, "id", -1);
        if (viewId == -1){
            a.recycle();
            return rView;
        }

        int indexCount = a.getIndexCount();
        // getIndexCount and getIndex visit only the attributes actually present on the element,
        // not every slot of the styleable.
        for (int i = 0; i < indexCount; i++) {
            final int index = a.getIndex(i);
            // Indices into R.styleable.RemoteViews
            switch (index)
            {
                case 1:
                    int color = a.getColor(index, -1);
                    rView.setInt(viewId, "setTextColor", color);
                    break;
                case 3:
                    float dim = a.getDimension(index, -1);
                    // getDimension returns pixels, and setTextSize(float) reads its argument as
                    // sp, so the value is divided by scaledDensity. For example, 24px at
                    // scaledDensity 1.5 becomes 16sp.
                    float scaleSp = dim / a.getResources().getDisplayMetrics().scaledDensity;
                    rView.setFloat(viewId, "setTextSize", scaleSp);
                    break;
                case 4:
                    // Only the resource id is sent; the host resolves the drawable when it applies
                    // the action.
                    rView.setInt(viewId, "setBackgroundResource",
                            a.getResourceId(index, -1));
                    break;
                case 2:
                    rView.setInt(viewId, "setImageResource",
                            a.getResourceId(index, -1));
                    break;
            }
        }
        // Recycled once after the loop, because the index values are read inside it.
        a.recycle();

        return rView;
    }

    /**
     * Process inflation of ViewGroups recursively
     *  @param parser - XmlPullParser
     * @param attrs - AttributeSet
     */
    private void rInflate(XmlPullParser parser, final AttributeSet attrs)
            throws XmlPullParserException, IOException {
        // Depth of the element whose children this call walks.
        final int depth = parser.getDepth();
        int type;

        // Continues past end tags of deeper elements and stops at the end tag at this depth or at
        // the end of the document. For example, with the root at depth 1, a child's end tag at
        // depth 2 keeps the loop going and the root's end tag at depth 1 stops it.
        while (((type = parser.next()) != XmlPullParser.END_TAG ||
                parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

            // Text, comments and nested end tags carry no attributes to apply.
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            // The return value is not needed because applyAppearance writes into the rView field.
            applyAppearance(attrs, parser.getName());
            // The recursive call consumes this child's whole subtree up to its end tag, so the
            // loop resumes at the next sibling.
            rInflate(parser, attrs);
        }
    }

    /**
     * Util class to validate user-defined layouts for RemoteViews
     */
    private class LayoutChecker {
        private final AttributeSet attrs;
        private final String elementName;
        private boolean isError = false;

        LayoutChecker(String elementName, AttributeSet attrs) {
            this.attrs = attrs;
            this.elementName = elementName;
        }

        /**
         * Iterates over all attributes and checks them. Message Error include element where the
         * error was occurred, attribute name, resource name, resource id in hex, type{@link TypedValue}
         * value{@link TypedValue}
         * @see Log#e(String, String)
         */
        boolean checkLayout() {
            isError = false;
            final int attributeCount = attrs.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                final String name = attrs.getAttributeName(i);
                // Attributes without a resource id, such as the un-namespaced style attribute,
                // report 0 here. Only style is examined among them.
                final int resourceId = attrs.getAttributeNameResource(i);
                final String value = attrs.getAttributeValue(i);

                if (resourceId == 0) {
                    if (name != null && name.equals("style")) {
                        checkAttributesInStyle();
                    }
                } else {
                    // Namespaced attributes carry a resource id and are checked against their
                    // owning package.
                    checkAttributesInLayout(name, resourceId, value);
                }
            }
            return isError;
        }

        private void checkAttributesInLayout(String name, int resourceId, String value) {
            // Package that owns the attribute's resource id, for example "android" for framework
            // attributes or the app package for custom ones.
            String prefix = mContext.getResources().getResourcePackageName(resourceId);

            // If value have type attribute
            if (value != null && value.startsWith("?")) {
                if (androidNsAlias.equals(prefix)) {
                    Log.e(TAG, "Value type = TypedValue.TYPE_ATTRIBUTE can't be retrived on the " +
                            "WidgetHost side. Add application namespace alias inside layout and " +
                            "replace android:attributeName with applicationNs:attributeName. If it's " +
                            "in the style - override style and set default values to original " +
                            "attribute and value type = TypedValue.TYPE_ATTRIBUTE to custom " +
                            "attribute.\n " + "Details: "
                            + elementName + " " + prefix + ":" + name
                            + " (id = 0x" + Integer.toHexString(resourceId) + ") value "
                            + mContext.getResources()
                            .getResourceName(Integer.valueOf(value.substring(1))) + " type = "
                            + "TypedValue.TYPE_ATTRIBUTE (id = 0x" +
                            Integer.toHexString(Integer.valueOf(value.substring(1))) + ")");
                } else if (appsNs.equals(prefix) && (attrs.getAttributeResourceValue(androidNs
                        , "id", -1) == -1)) {
                    // A custom attribute on an element without android:id would be skipped by
                    // applyAppearance, so it is logged here.
                    Log.e(TAG, "\"android:id\" attribute can't be found, ad it into layout or " +
                            "remove custom attribute. \n " + "Details: "
                            + elementName + " " + prefix + ":" + name
                            + " (id = 0x" + Integer.toHexString(resourceId) + ") value "
                            + mContext.getResources()
                            .getResourceName(Integer.valueOf(value.substring(1))) + " type = "
                            + "TypedValue.TYPE_ATTRIBUTE (id = 0x" +
                            Integer.toHexString(Integer.valueOf(value.substring(1))) + ")");
                }
            }
        }

        /**
         * Checks R.Styleable.RemoteViews_android_attribute to find out if everything was
         * overridden in style tag.
         */
        private void checkAttributesInStyle() {
            // Resource id of the style set through style="@style/...".
            int styleId = attrs.getStyleAttribute();
            // Reads the style's values in order, so each one can be tested for TYPE_ATTRIBUTE.
            TypedArray values = mContext.getResources().obtainTypedArray(styleId);
            // The same style is resolved against the RemoteViews styleable, to compare with the
            // theme's current values.
            TypedArray a = mContext.obtainStyledAttributes(styleId, R.styleable.RemoteViews);
            for(int i = 0; i < values.length(); i++) {
                TypedValue value = new TypedValue();
                values.getValue(i, value);
                if (value.type == TypedValue.TYPE_ATTRIBUTE) {

                    boolean isTypeExistInStyle = false;
                    for (int index = 0; index < a.getIndexCount(); index++) {
                        TypedValue styleValue = new TypedValue();
                        a.getValue(a.getIndex(index), styleValue);

                        TypedValue currentValueInTheme = new TypedValue();
                        Resources.Theme theme = mContext.getTheme();
                        // With resolveRefs true, the theme attribute is followed to its final
                        // value before the data fields are compared.
                        theme.resolveAttribute(value.data, currentValueInTheme, true);

                        // A match with any styleable value in the style counts as overridden.
                        // Otherwise only a warning is logged, not an error.
                        if (currentValueInTheme.data == styleValue.data) {
                            isTypeExistInStyle = true;
                        }
                    }

                    if (!isTypeExistInStyle) {
                        Log.w(TAG, "Check attribute " + mContext.getResources()
                                .getResourceName(value.data)  + " (0x" + Integer.toHexString(value.data) + ") it's possible that "
                                + "it wasn't overriden in style " + mContext.getResources()
                                .getResourceName(styleId) + " (0x" + Integer.toHexString(styleId) + ")");
                    }
                }
            }
            // Both arrays are recycled after the loop, because both are read inside it.
            values.recycle();
            a.recycle();
        }
    }
}
