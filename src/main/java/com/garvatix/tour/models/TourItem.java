/*
 * An immutable-looking, parcelable page description: a theme attribute for the image, two flags,
 * and a bottom layout id.
 */
package com.garvatix.tour.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marks whether the left and right buttons leave the tour for the app; they default to false.
 */
@SuppressWarnings("unused")
public class TourItem implements Parcelable {

    private int image;
    private boolean leftButtonToApp = false;
    private boolean rightButtonToApp = false;
    private int bottomLayout;

    /**
     * Private, so instances come only from newBuilder or the parcel.
     */
    private TourItem() {
    }


    public int getImage() {
        return image;
    }

    public boolean isLeftButtonToApp() {
        return leftButtonToApp;
    }

    public boolean isRightButtonToApp() {
        return rightButtonToApp;
    }

    public int getBottomLayout() {
        return bottomLayout;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans are stored as ints,
     * where 1 means true.
     */
    private TourItem(Parcel in) {
        this.image = in.readInt();
        this.leftButtonToApp = in.readInt() == 1;
        this.rightButtonToApp = in.readInt() == 1;
        this.bottomLayout = in.readInt();
    }

    public static Builder newBuilder() {
        // The Builder is an inner class bound to a fresh TourItem. Its setters write straight into
        // that instance.
        return new TourItem().new Builder();
    }

    public class Builder {
        public Builder image(int imageResId) {
            image = imageResId;
            return this;
        }

        public Builder leftButtonToApp(boolean toApp) {
            leftButtonToApp = toApp;
            return this;
        }

        public Builder rightButtonToApp(boolean toApp) {
            rightButtonToApp = toApp;
            return this;
        }

        public Builder bottomLayout(int layoutResId) {
            bottomLayout = layoutResId;
            return this;
        }

        /**
         * Returns the bound instance itself. Calling build twice gives the same object, and
         * setters used after build still change it.
         */
        public TourItem build() {
            return TourItem.this;
        }
    }

    /**
     * The field order here must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(image);
        dest.writeInt(leftButtonToApp ? 1 : 0);
        dest.writeInt(rightButtonToApp ? 1 : 0);
        dest.writeInt(bottomLayout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TourItem> CREATOR = new Parcelable.Creator<TourItem>() {
        public TourItem createFromParcel(Parcel in) {
            return new TourItem(in);
        }

        public TourItem[] newArray(int size) {
            return new TourItem[size];
        }
    };
}
