/*
 * Shows one tour page described by a TourItem passed through the fragment arguments. onAttach
 * keeps the host activity as a weak click listener. onCreate applies the app locale and reads the
 * item back. Then onCreateView inflates the frame and keeps the image and bottom container.
 * Finally, onViewCreated fills them and wires both buttons to that listener.
 */
package com.garvatix.tour.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.tour.fragments.listeners.OnGotoAppClick;
import com.garvatix.tour.fragments.listeners.OnTourButtonClick;
import com.garvatix.tour.fragments.listeners.OnTourFragmentClickListener;
import com.garvatix.tour.models.TourItem;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TourFragment extends Fragment {

    /**
     * Key for the item in the arguments Bundle, shared by newInstance and onCreate.
     */
    private static final String TOUR_ITEM = "tourItem";

    /**
     * Set only when the host context implements the interface. The weak reference does not keep
     * the activity alive.
     */
    private WeakReference<OnTourFragmentClickListener> listener;
    private TourItem item;
    private ViewGroup bottomContainer;
    private ImageView ivImage;

    /**
     * Creates a new instance of a fragment from tour item param.
     *
     * @return TourFragment
     */
    public static TourFragment newInstance(TourItem tourItem) {
        // Passing the item through arguments rather than a field lets the fragment be recreated
        // with the same item after a configuration change.
        TourFragment fragment = new TourFragment();
        Bundle args = new Bundle();
        args.putParcelable(TOUR_ITEM, tourItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any inflation, so resources resolved later use the
        // application locale.
        adjustLocale();
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            item = arguments.getParcelable(TOUR_ITEM);
        }
    }

    /**
     * The application locale is applied only when it differs from the current resource
     * configuration, which avoids needless resource updates.
     */
    private void adjustLocale() {
        TradingApplication application = (TradingApplication) getActivity()
                .getApplication();
        Locale locale = application.getApplicationLocale();
        if (!getResources().getConfiguration().locale.equals(locale)) {
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_tour_fragment, container, false);
        ivImage = (ImageView) rootView.findViewById(R.id.image);
        bottomContainer = (ViewGroup) rootView.findViewById(R.id.bottom_container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The image value is a theme attribute id, so it is resolved through the styled attributes
        // of the context theme. Index 0 of the array maps to it.
        int[] resIds = new int[]{item.getImage(), item.getBottomLayout()};
        TypedArray array = getContext().obtainStyledAttributes(resIds);

        Drawable newImage = array.getDrawable(0);
        ivImage.setImageDrawable(newImage);

        // The TypedArray must be recycled after the drawable is read.
        array.recycle();

        // The bottom layout is inflated straight into the container, attached as a child.
        LayoutInflater.from(getContext()).inflate(item.getBottomLayout(), bottomContainer);
        // The lookup runs after the bottom layout is inflated, so buttons defined in that layout
        // can be found.
        setupButtons();
    }

    private void setupButtons() {
        View.OnClickListener onClickListener = new OnTourButtonClick(listener.get());
        OnGotoAppClick gotoAppClick = new OnGotoAppClick(listener.get());

        View buttonLeft = getView().findViewById(R.id.button_left);
        View buttonRight = getView().findViewById(R.id.button_right);

        // Each button either leaves the tour for the app or goes to OnTourButtonClick, depending
        // on the item flags.
        buttonLeft.setOnClickListener(item.isLeftButtonToApp() ? gotoAppClick : onClickListener);
        buttonRight.setOnClickListener(item.isRightButtonToApp() ? gotoAppClick : onClickListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTourFragmentClickListener) {
            listener = new WeakReference<>((OnTourFragmentClickListener) context);
        }
    }
}
