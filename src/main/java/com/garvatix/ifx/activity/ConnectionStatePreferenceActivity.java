/*
 * Shows the server connection state in a preference screen: an icon and label in a navigation
 * area, an action-bar item that appears while disconnected, and a drop-down popup opened from that
 * item. While resumed, the activity is registered with the shared Controller as a connection
 * listener, so each state change reaches applyConnectionState. Every state other than
 * STATE_CONNECTION_LOGGED_IN is drawn the same way, as disconnected. Nothing is drawn until the
 * user is authenticated. The menu item and popup views are created later than the other views, and
 * methods that use them skip them while they are null.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;

import java.util.HashMap;
import java.util.Map;

abstract class ConnectionStatePreferenceActivity extends PreferenceActivity implements ConnectionStateListener {
    MenuItem menu_connection_state;
    protected PopupWindow mConnectionPopUp;

    ImageView connectionStateIcon;
    ImageView popUpConnectionStateIcon;
    ImageView actionConnectionStateIcon;

    TextView connectionStateText;
    TextView popUpConnectionStateText;

    private View connectionStateContainer;

    Drawable disconnectedDrawable, connectedDrawable, smallConnectedDrawable, smallDisconnectedDrawable;
    Drawable connectedBGColor, disconnectedBGColor;

    /**
     * Maps a TextView's id to the string resource last set on it through setText.
     */
    private final Map<Integer, Integer> textIds = new HashMap<Integer, Integer>();
    /**
     * Bound to the main looper, so work posted from the animation callbacks runs on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the findViewById lookups find only views that
        // already exist; setIcon and setText accept the nulls left behind.
        initResources();
    }

    void initResources() {
        // The numeric indexes are positions in the NavigationDrawerAttr styleable array; both
        // TypedArrays are recycled once read, so they must not be used after that.
        TypedArray attrs = obtainStyledAttributes(R.styleable.NavigationDrawerAttr);
        connectedDrawable = attrs.getDrawable(9);
        disconnectedDrawable = attrs.getDrawable(12);
        smallConnectedDrawable = AppCompatResources.getDrawable(this,
                attrs.getResourceId(41, -1));
        smallDisconnectedDrawable = AppCompatResources.getDrawable(this,
                attrs.getResourceId(42, -1));
        connectedBGColor = attrs.getDrawable(22);
        disconnectedBGColor = attrs.getDrawable(23);
        attrs.recycle();

        TypedArray whiteLabel = obtainStyledAttributes(R.styleable.WhiteLabel);
        getController().setWhitelabeledParameters(whiteLabel);
        whiteLabel.recycle();

        connectionStateIcon = (ImageView) findViewById(R.id.navi_connection_state_icon);
        connectionStateText = (TextView) findViewById(R.id.navi_connection_state_text);
        connectionStateContainer = findViewById(R.id.menu_connection_status);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        prepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.connetion_menu, menu);
        menu_connection_state = menu.findItem(R.id.action_connection_status);
        return true;
    }

    /**
     * Runs on every menu preparation, including those triggered by the animation callbacks, and
     * binds the action view's icon and click handler each time. The item's action view must be
     * non-null. Until the user is authenticated nothing is bound or drawn, and the item stays as
     * inflated.
     */
    protected void prepareOptionsMenu(Menu menu) {
        if (!getController().isAuthenticated()) {
            return;
        }
        if (menu_connection_state != null) {
            View view = menu_connection_state.getActionView();
            actionConnectionStateIcon = (ImageView) view.findViewById(R.id.action_connection_state_icon);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mConnectionPopUp != null && mConnectionPopUp.isShowing()) {
                        hideConnectionPopUp();
                    } else {
                        showConnectionPopUp(v);
                    }
                }
            });
        }

        // Not animated: the item is set straight to the current state each time the menu is
        // rebuilt.
        applyConnectionState(getController().getCurrConnectionState(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so state changes are applied only while
        // this activity is in the foreground.
        getController().addConnectionStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getController().removeConnectionStateListener(this);
    }

    @Override
    public void connectionStatusChanged(byte prevState, byte newState) {
        if (!getController().isAuthenticated()) {
            return;
        }
        // Only the new state matters; prevState is ignored. Changes are animated, unlike the
        // redraw done while preparing the menu.
        applyConnectionState(newState, true);
    }

    public Controller getController() {
        return Controller.getInstance();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public SessionSettings getSessionSettings() {
        return ((TradingApplication) this.getApplication()).getSessionSettings();
    }

    /**
     * The navigation icon gets the small drawable, while the action item and popup get the large
     * one. The same text id goes to both labels. Logged in hides the action item and popup; any
     * other state shows the item with the "disconnected" title. With animate false, logged in
     * hides at once and other states show with no animation.
     */
    protected void applyConnectionState(byte newState, boolean animate) {
        Drawable drawableLarge = getConnectionStateIcon(newState);
        Drawable drawableSmall = getSmallConnectionStateIcon(newState);
        int connectionStateTextId = getConnectionStateTextId(newState);
        setIcon(connectionStateIcon, drawableSmall);
        setIcon(actionConnectionStateIcon, drawableLarge);
        setIcon(popUpConnectionStateIcon, drawableLarge);
        setText(connectionStateText, connectionStateTextId);
        setText(popUpConnectionStateText, connectionStateTextId);
        if (connectionStateContainer != null){
            connectionStateContainer.setBackground(getConnectionStateBGDrawable(newState));
        }
        if (menu_connection_state != null) {
            final Animation animHide = AnimationUtils.loadAnimation(this, R.anim.connection_state_anim_hide);
            // When the hide animation ends, the item is hidden and the menu rebuilt. The work is
            // posted instead of done inside the callback, so the menu changes run after the
            // animation callback has returned.
            animHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The item is checked again inside the posted task because the task runs later
                    // than the callback.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (menu_connection_state != null) {
                                menu_connection_state.setVisible(false);
                                hideConnectionPopUp();
                            }
                            invalidateOptionsMenu();
                        }
                    });
                }
            });

            final Animation animShow = AnimationUtils.loadAnimation(this, R.anim.connection_state_anim_show);
            // The show animation only rebuilds the menu when it ends; the item was already made
            // visible before it started.
            animShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                        }
                    });
                }
            });
            synchronized (this) {
                // -2 is the connected state
                if (newState == CommonController.STATE_CONNECTION_LOGGED_IN) {

                    // Any running animation is stopped first. Otherwise, after a quick logged-in
                    // then disconnected sequence, the old hide could still finish and hide a
                    // visible item.
                    clearAnimation(menu_connection_state.getActionView());
                    if (animate) {
                        menu_connection_state.getActionView().startAnimation(animHide);
                    } else {
                        menu_connection_state.setVisible(false);
                        hideConnectionPopUp();
                    }
                } else {
                    menu_connection_state.setTitle(R.string.disconnected);
                    menu_connection_state.setVisible(true);
                    clearAnimation(menu_connection_state.getActionView());
                    if (animate) {
                        menu_connection_state.getActionView().startAnimation(animShow);
                    }
                }
            }
        }
    }

    /**
     * The popup is built once and reused. Its icon and text are seeded from the current state here
     * because applyConnectionState skips these views while they are null; later changes update
     * them directly.
     */
    protected void showConnectionPopUp(View v) {
        if (mConnectionPopUp == null) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.section_connection_state_popup, null);
            popUpConnectionStateIcon = (ImageView) view.findViewById(R.id.popup_connection_state_icon);
            setIcon(popUpConnectionStateIcon, getConnectionStateIcon(getController().getCurrConnectionState()));
            popUpConnectionStateText = (TextView) view.findViewById(R.id.popup_connection_state_text);
            setText(popUpConnectionStateText, getConnectionStateTextId(getController().getCurrConnectionState()));
            mConnectionPopUp = new PopupWindow(view,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // An empty background drawable is set so that, together with outside-touchable and
            // focusable, a touch outside the popup or the back key dismisses it.
            mConnectionPopUp.setBackgroundDrawable(new BitmapDrawable(null, (Bitmap) null));
            mConnectionPopUp.setOutsideTouchable(true);
            mConnectionPopUp.setFocusable(true);
        }
        // Anchored below the view that was clicked, which is the action item's view.
        mConnectionPopUp.showAsDropDown(v);
    }

    protected void setText(TextView view, int txtid) {
        if (view != null) {
            view.setText(txtid);
            // Records the resource id under the view's id, so a later call for the same view
            // replaces the entry.
            textIds.put(view.getId(), txtid);
        }
    }

    protected void setIcon(ImageView view, Drawable drw) {
        if (view != null) {
            view.setImageDrawable(drw);
        }
    }

    private Drawable getConnectionStateIcon(int state) {
        Drawable res;
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            res = connectedDrawable;
        } else {
            res = disconnectedDrawable;
        }
        return res;
    }

    private Drawable getSmallConnectionStateIcon(int state) {
        Drawable res;
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            res = smallConnectedDrawable;
        } else {
            res = smallDisconnectedDrawable;
        }
        return res;
    }

    /**
     * The listener is removed before clearing. Clearing can end the animation and call
     * onAnimationEnd, and that call would still post the hide or the menu rebuild.
     */
    private void clearAnimation(View view) {
        Animation anim = view.getAnimation();
        if (anim != null) {
            anim.setAnimationListener(null);
        }
        view.clearAnimation();
    }

    /**
     * Does nothing when the popup was never created or is already dismissed, so it can be called
     * whatever the popup's state.
     */
    protected void hideConnectionPopUp() {
        if (mConnectionPopUp != null && mConnectionPopUp.isShowing()) {
            mConnectionPopUp.dismiss();
        }
    }

    private Drawable getConnectionStateBGDrawable(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return connectedBGColor;
        }
        return disconnectedBGColor;
    }

    /**
     * Replays the show animation to draw attention to the item, but only while it is visible, that
     * is, while not logged in. No listener is attached, so the menu is not rebuilt when it ends.
     */
    public void flashConnectionState() {
        if (menu_connection_state != null && getController().getCurrConnectionState() != CommonController.STATE_CONNECTION_LOGGED_IN) {
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.connection_state_anim_show);
            synchronized (this) {
                // Unlike clearAnimation above, this keeps any listener on the running animation.
                // If that animation is cut short by this call, its end callback can still fire.
                menu_connection_state.getActionView().clearAnimation();
                menu_connection_state.getActionView().startAnimation(anim);
            }
        }
    }

    private int getConnectionStateTextId(int state) {
        if (state == CommonController.STATE_CONNECTION_LOGGED_IN) {
            return R.string.connected;
        }
        return R.string.disconnected;
    }
}
