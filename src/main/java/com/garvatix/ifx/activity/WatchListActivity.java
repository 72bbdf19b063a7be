/*
 * Shows a pager whose first page lists popular markets and whose later pages each show one of the
 * account's watch lists, with tabs bound to the pager. On each resume the activity registers
 * itself with the controller as a watch list and markets listener. It then requests watch lists
 * (skipped in prelogin mode) and popular markets, and the replies arrive in updateWatchlists and
 * updateMarketsList. Those rebuild the adapter through initTabs and select the current watch list.
 * Menu dialogs create, rename and delete watch lists after processWL validates the name. A list or
 * grid view preference is pushed to page fragments through registered WatchListFragmentCallback
 * listeners. Pager position p always maps to index p - 1 of the shared watchlists field.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.StatePagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the controller's watch list and market search listener and as its own pager's page
 * change listener; all listener registrations are tied to onResume and onPause.
 */
public class WatchListActivity extends ThemeLanguageAwareActivity
        implements WatchlistsListener, MarketsListListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra holding a watch list id; buildLayout hands it to the controller before any tabs
     * exist, so the first tab selection can land on it.
     */
    public static final String EXTRA_TARGET_WATCHLIST_ID = "extra_watchlist_id";

    /**
     * Bundle key for the watchlists field, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String STATE_KEY_WATCHLISTS = "watchlists";

    // Pager index of the popular markets page; watch lists follow it.
    private static final int POPULAR_MARKETS_FRAGMENT = 0;
    private static final int CREATE_WATCH_LIST_REQUEST_CODE = 1;
    private static final int RENAME_WATCH_LIST_REQUEST_CODE = 2;
    /**
     * Request code for the watch list edit screen; onActivityResult reacts only to this code
     * combined with RESULT_OK.
     */
    private static final int EDIT_CODE = 1;
    /**
     * Applied to the trimmed name, so "  ab " trims to "ab", has length 2 and is rejected.
     */
    private static final int MINIMUM_NAME_LENGTH = 3;
    /**
     * Drawable resource ids read from the action bar style in buildLayout; the grid icon is shown
     * when the alternative markets view preference is true.
     */
    protected int gridViewIcon;
    protected int listViewIcon;
    private static final String origin = "origin19";
    private View indicator;
    private View empty;
    private AppCompatImageView actionBtn;
    private ViewPager pager;
    private WatchlistAdapter adapter;
    /**
     * Set by createWL and consumed by updatingWatchlists once the last watch list's description
     * equals newWatchListName; onPause clears it.
     */
    private boolean selectNewWatchlist = false;
    private boolean renameWatchlist = false;
    /**
     * Guards requestWatchlists so only one request is outstanding; cleared when updateWatchlists
     * accepts a reply and reset in onResume.
     */
    private boolean loading = false;
    /**
     * Null before the first reply and after the edit screen returns OK; element i is shown on
     * pager page i + 1.
     */
    private ArrayList<ApiClientAccountWatchlistDTO> watchlists;
    /**
     * Captured in prepareOptionsMenu so moveToWatchlist can show or hide the delete and rename
     * items per page.
     */
    private Menu menu;
    private MenuItem addMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem renameMenuItem;
    private String newWatchListName;
    /**
     * Last pager position for which a page-view event was tagged; starting at -1 makes the first
     * scroll callback always report.
     */
    private int localyticsPositionSended = -1;


    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_watch_list);
        // Setting the controller's current watch list here, before tabs are built, lets the later
        // moveToWatchlist calls select it.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_TARGET_WATCHLIST_ID)) {
            getController().setCurrentWatchlist(getIntent().getExtras().getString(EXTRA_TARGET_WATCHLIST_ID));
        }

        indicator = findViewById(com.dralevan.investforex.R.id.indicator);
        empty = findViewById(R.id.emptyLabel);
        actionBtn = findViewById(R.id.actionBtn);

        // list and grid view icons from the action bar attributes
        TypedArray typedArray = obtainStyledAttributes(R.styleable.ActionBarAttrs);
        listViewIcon = typedArray.getResourceId(6, 0);
        gridViewIcon = typedArray.getResourceId(4, 0);
        typedArray.recycle();

        pager = (ViewPager) findViewById(R.id.watchListPager);
        // The activity listens itself so onPageScrolled can tag a page-view event whenever the
        // visible page changes.
        pager.addOnPageChangeListener(this);
        final TabLayout tabLayout = findViewById(com.dralevan.investforex.R.id.tabLayout);
        // Tab titles come from the adapter's getPageTitle; the extra selection listener also runs
        // moveToWatchlist(int) so the menu and the controller's current watch list follow tab
        // taps.
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                moveToWatchlist(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The button may be absent from the layout; when present its icon mirrors the stored view
        // mode.
        if (actionBtn != null) {
            boolean alternative_view = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
            actionBtn.setImageResource(alternative_view ? gridViewIcon : listViewIcon);
            // A click flips the stored view mode, timed by AppAnalyzer under a key chosen from the
            // previous value, then refreshes the icon and the fragments through applyListMode. The
            // page-view label names the popular markets page or a watch list page according to the
            // pager's current item.
            actionBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WatchListActivity.this);
                    boolean prefValue = pref.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
                    AppAnalyzer.GroupKey key = AppAnalyzer.getWatchListsViewModeChangeKey(prefValue);
                    AppAnalyzer.start(key);
                    SharedPreferences.Editor editPrefs = pref.edit();
                    editPrefs.putBoolean("preference_alternative_markets_view", !prefValue);
                    editPrefs.apply();
                    applyListMode();
                    AppAnalyzer.stop(key);
                    final boolean popularFragment = pager.getCurrentItem() == POPULAR_MARKETS_FRAGMENT;
                    if (popularFragment) {
                        LocalyticsUtils.tagPageViewedEvent(prefValue ? "Popular Markets (grid view)" : "Popular Markets (list view)");
                    } else {
                        LocalyticsUtils.tagPageViewedEvent(prefValue ? "Watchlist (grid view)" : "Watchlist (list view)");
                    }
                }
            });
        }
        setTitle(R.string.watchlists);
        setActionSelected(R.id.menu_watchlist);

    }

    /**
     * The origin is set before super.onResume so that it is already in place while the base class
     * resumes.
     */
    @Override
    protected void onResume() {
        Controller.getInstance().setOrigin(origin);
        super.onResume();

        getController().setCurrActionState((byte) 5);

        // In prelogin mode no request is sent; updatingWatchlists(null) installs an empty list, so
        // the pager shows only the popular markets page.
        if (!Controller.getInstance().isPreloginMode()) {
            getController().addWatchlistsListener(this);
            // Reset because onPause removed this listener, so a reply to a request sent before
            // pausing will not reach this activity.
            loading = false;
            requestWatchlists();
        } else {
            updatingWatchlists(null);
        }

        getController().addMarketsListListener(this);
        requestPopularMarkets();
        // Delete and rename stay disabled until the first watch list reply arrives.
        if (watchlists == null) {
            ActivityHelper.enableMenuItem(false, deleteMenuItem, renameMenuItem);
        }
    }

    /**
     * Copies the reply into a fresh list, re-enables menu items, rebuilds tabs and chooses the
     * page. When a created list is awaited and the last element's description equals
     * newWatchListName, that list becomes current and the flag clears. If the names differ,
     * nothing is selected and the flag stays set for the next reply. Otherwise the controller's
     * current watch list is selected. Ends the LOGIN performance measurement.
     */
    private void updatingWatchlists(List<ApiClientAccountWatchlistDTO> newWatchlists) {
        watchlists = (newWatchlists == null) ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<ApiClientAccountWatchlistDTO>(newWatchlists);
        ActivityHelper.enableMenuItem(true, addMenuItem);

        if (watchlists.size() > 0) {
            ActivityHelper.enableMenuItem(true, deleteMenuItem, renameMenuItem);
        }

        indicator.setVisibility(View.GONE);
        initTabs();
        if (selectNewWatchlist && watchlists.size() > 0) {
            // The newly created list is expected to arrive last in the reply.
            ApiClientAccountWatchlistDTO lastWatchlist = watchlists.get(watchlists.size() - 1);
            String latestWatchlistName = lastWatchlist.getWatchlistDescription();
            if (latestWatchlistName.equals(newWatchListName)) {
                String newID = lastWatchlist.getWatchlistId();
                getController().setCurrentWatchlist(newID);
                moveToWatchlist(newID);
                selectNewWatchlist = false;
            }
        } else {
            moveToWatchlist(Controller.currentWatchlistCode);
        }

        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending selection of a newly created list is dropped when the screen leaves the
        // foreground.
        selectNewWatchlist = false;
        getController().removeMarketsListListener(this);
        getController().removeWatchlistsListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the LOGIN measurement if the screen stops before updatingWatchlists could finish
        // it.
        Controller.getInstance().cancelPerformanceMeasuring(AppMetric.Type.LOGIN);
    }

    @Override
    public void tradingAccountSwitched(String newAccountId) {
        super.tradingAccountSwitched(newAccountId);

        // Only in multiple-account mode does a trading account switch refetch;
        // clientAccountSwitched handles the opposite mode, so exactly one of the two handlers
        // refreshes.
        if (getController().isMultipleAccount()) {
            requestWatchlists();
            requestPopularMarkets();
        }
    }

    @Override
    public void clientAccountSwitched(String switchedAccountName) {
        super.clientAccountSwitched(switchedAccountName);

        if (!getController().isMultipleAccount()) {
            requestWatchlists();
            requestPopularMarkets();
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);

        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_edit, menu, !Controller.getInstance().isPreloginMode());
        ActivityHelper.showMenuItem(R.id.action_list_mode, menu, false);
        ActivityHelper.showMenuItem(R.id.menu_search, menu, !Controller.getInstance().isPreloginMode());

        // Kept for moveToWatchlist, which toggles items on this menu.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumed here without any further action.
        if (item.getItemId() == R.id.menu_edit) {
            return true;
        }

        if (item.getItemId() == R.id.menu_search) {
            Intent intent = new Intent(this, MarketSearchActivity.class);
            intent.putExtra("addToWatchlist", true);

            // Page 0 sends a null watch list; page p sends watchlists.get(p - 1), so page 2 passes
            // index 1.
            int position = pager.getCurrentItem();
            intent.putExtra("watchlistInfo", (Serializable) (position == 0 ? null : watchlists.get(position - 1)));
            startActivity(intent);
            return true;
        }

        // Opened with EDIT_CODE; onActivityResult discards the loaded lists when it returns OK,
        // and onResume then reloads them.
        if (item.getItemId() == R.id.menu_edit_watchlist) {
            LocalyticsUtils.tagPageViewedEvent("Edit Watchlist");
            // Analyze perfomance
            AppAnalyzer.start(AppAnalyzer.KEY_EDIT_WATCH_LIST_LOAD);

            startActivityForResult(new Intent(this, WatchListEditActivity.class), EDIT_CODE);
            overridePendingTransition(0, 0);
            return true;
        }

        // Performs the same toggle as the action button, without tagging a page-view event.
        if (item.getItemId() == R.id.action_list_mode) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean prefValue = pref.getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
            AppAnalyzer.GroupKey key = AppAnalyzer.getWatchListsViewModeChangeKey(prefValue);
            AppAnalyzer.start(key);
            SharedPreferences.Editor editPrefs = pref.edit();
            editPrefs.putBoolean("preference_alternative_markets_view", !prefValue);
            editPrefs.apply();
            applyListMode();
            AppAnalyzer.stop(key);

            return true;
        }

        // The dialog does not dismiss itself on click, so a validation error set by processWL
        // stays visible; it closes only when processWL returns true.
        if (item.getItemId() == R.id.menu_create_watchlist) {
            LocalyticsUtils.tagPageViewedEvent("Create Watchlist");
            final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);

            View.OnClickListener okListener = new View.OnClickListener() {
                EditText nameText = null;
                TextInputLayout textInputLayout = null;

                @Override
                public void onClick(View view) {
                    // Both views are looked up from the clicked button's root view, which is the
                    // dialog's content.
                    nameText = view.getRootView().findViewById(R.id.dialogEditText);
                    textInputLayout = view.getRootView().findViewById(R.id.dialogInputLayout);
                    if (processWL(textInputLayout, nameText, false)) {
                        LocalyticsUtils.tagWatchlistCreated(nameText.getText().toString());
                        dialog.getDialog().dismiss();
                    }
                }
            };

            dialog.setLayout(R.layout.section_alert_dialog_two_buttons_edtxt_restyled)
                    .setMessage(R.string.create_new_watch_list)
                    .setIsDismissOnClick(false)
                    .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, okListener)
                    .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.getDialog().dismiss();
                        }
                    })
                    .show();

            return true;
        }

        if (item.getItemId() == R.id.menu_rename_watchlist) {
            // Only offered when a watch list page is showing; the field is pre-filled with that
            // list's current name.
            if (watchlists != null && watchlists.size() > 0 && pager.getCurrentItem() != POPULAR_MARKETS_FRAGMENT) {
                final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
                View.OnClickListener okListener = new View.OnClickListener() {
                    EditText nameText = null;
                    TextInputLayout textInputLayout = null;
                    @Override
                    public void onClick(View view) {
                        nameText = view.getRootView().findViewById(R.id.dialogEditText);
                        textInputLayout = view.getRootView().findViewById(R.id.dialogInputLayout);
                        if (processWL(textInputLayout, nameText, true)) {
                            LocalyticsUtils.tagWatchlistRename(nameText.getText().toString());
                            dialog.getDialog().dismiss();
                        }
                    }
                };

                dialog.setLayout(R.layout.section_alert_dialog_two_buttons_edtxt_restyled)
                        .setMessage(R.string.rename_watch_list)
                        .setEditText(watchlists.get(pager.getCurrentItem() - 1).getWatchlistDescription())
                        .setIsDismissOnClick(false)
                        .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, okListener)
                        .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.getDialog().dismiss();
                            }
                        });

                dialog.show();
            }
            return true;
        }

        if (item.getItemId() == R.id.menu_delete_watchlist) {
            if (watchlists != null && watchlists.size() > 0) {
                // The last remaining watch list cannot be removed; an informational dialog is
                // shown instead.
                if (watchlists.size() == 1) {
                    View v = getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, (ViewGroup) findViewById(R.id.dialogRoot));
                    CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
                    dialog.setTitle(R.string.last_watch_list)
                            .setMessage(R.string.sorry_you_cannot_remove_the_last_watch_list)
                            .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                                public void onClick(View view) {
                                }
                            }).setView(v).show();
                } else {


                    // The index is captured when the menu is tapped, so the confirmation acts on
                    // that page even if the pager moves meanwhile.
                    final int idx = pager.getCurrentItem();
                    if (idx != POPULAR_MARKETS_FRAGMENT) {
                        final String description = watchlists.get(idx - 1).getWatchlistDescription();
                        final String id = watchlists.get(idx - 1).getWatchlistId();

                        final ApiClientAccountWatchlistDTO item2 = watchlists.get(idx - 1);
                        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(this);
                        dialog.setLayout(R.layout.section_alert_dialog_two_buttons_restyled)
                                .setMessage(ResourceUtils.format(this, R.string.are_you_sure_you_want_to_delete_the_watch_list_called_x, description))
                                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // The delete request is sent and the local list shrinks
                                        // right away, without waiting for a reply. The adapter
                                        // shares this list object, so the notification sees the
                                        // removal. If the deleted list was the controller's
                                        // current one, initTabs finds no matching id and falls
                                        // back to page 0.
                                        getController().requestDeleteWatchlist(id);
                                        watchlists.remove(idx - 1);
                                        LocalyticsUtils.tagWatchlistDeleted(description);
                                        adapter.notifyDataSetChanged();
                                        initTabs();
                                    }
                                }).setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                            public void onClick(View view) {
                            }
                        }).show();
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Trims the name, rejects anything under MINIMUM_NAME_LENGTH and rejects exact matches with
     * existing descriptions. With "Forex" present, " Forex " is rejected but "forex" passes, since
     * the check uses equals. On success it hides the keyboard and dispatches a rename of the list
     * on the current page (position - 1) or a create.
     */
    private boolean processWL(TextInputLayout inputLayout, EditText nameText, boolean renameWL) {
        String WLName = nameText.getText().toString().trim();

        if (WLName.length() < MINIMUM_NAME_LENGTH) {
            inputLayout.setError(getString(R.string.please_enter_minimum_characters_for_watch_list_name));
            return false;
        }

        if (!isUniqueName(WLName, getDescriptionsArray(watchlists))) {
            inputLayout.setError(getString(R.string.watch_list_title_is_in_use));
            return false;
        }

        // hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        if (renameWL) {
            renameWL(WLName, pager.getCurrentItem() - 1);
        } else {
            createWL(WLName);
        }
        overridePendingTransition(R.anim.slide_down, 0);

        return true;
    }

    /**
     * Linear scan; an empty array makes every name unique.
     */
    private boolean isUniqueName(String WLName, String[] nameArray) {
        for (String name: nameArray) {
            if (WLName.equals(name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Remembers the name and sets the flag so updatingWatchlists can select the new list when it
     * appears; its order is one past the current maximum.
     */
    private void createWL(String watchListTitle) {
        newWatchListName = watchListTitle;
        getController().requestCreateWatchlist(watchListTitle, getNewWatchlistOrder());
        selectNewWatchlist = true;
    }

    /**
     * Marks the renamed list as current so the next rebuild of tabs keeps it selected.
     */
    private void renameWL(String newWatchlistName, int watchListPosition) {
        getController().requestRenameWatchlist(watchlists.get(watchListPosition), newWatchlistName);
        getController().setCurrentWatchlist(watchlists.get(watchListPosition).getWatchlistId());
        renameWatchlist = true;
    }

    /**
     * Only an OK result from the edit screen is handled. The adapter gets a null list, so it shows
     * only the popular page until onResume, which Android runs after this callback, requests the
     * lists again.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == EDIT_CODE) {
                watchlists = null;
                adapter = new WatchlistAdapter(getSupportFragmentManager(), null);
                pager.setAdapter(adapter);
            }
        }
    }

    /**
     * Returns the largest display order plus one, or 0 for a missing or empty list; orders 0, 3
     * and 1 give 4.
     */
    private int getNewWatchlistOrder() {
        if (watchlists == null || watchlists.size() == 0) return 0;

        int order = watchlists.get(0).getDisplayOrder();
        for (int i = 1; i < watchlists.size(); i++) {
            if (watchlists.get(i).getDisplayOrder() > order) {
                order = watchlists.get(i).getDisplayOrder();
            }
        }

        return ++order;
    }

    /**
     * Produces descriptions in list order; a missing or empty list yields a zero-length array.
     */
    private String[] getDescriptionsArray(List<ApiClientAccountWatchlistDTO> watchlists){
        if (watchlists == null || watchlists.size() == 0) return new String[0];

        String[] descriptionArray = new String[watchlists.size()];
        for (int i = 0; i < watchlists.size(); i++) {
            descriptionArray[i] = watchlists.get(i).getWatchlistDescription();
        }

        return descriptionArray;
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    /**
     * Reads the stored mode again, updates the button icon, sends a tracking event labelled for
     * that mode and then notifies every fragment callback, even when the button is absent.
     */
    private void applyListMode(){
        if (actionBtn != null) {
            boolean alternative_view = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
            actionBtn.setImageResource(alternative_view ? gridViewIcon : listViewIcon);
            TrackingUtils.sendUserEvent("Trading Platform", "View Changes", alternative_view ? "Standard Grid" : "Chart View",
                    Controller.getInstance().getLegalPartyUniqueReference());
        }

        notifyCallbacks();
    }

    /**
     * Finds the index with a case-insensitive id match and shows page index + 1. A list with id at
     * index 2 goes to page 3. An empty id, no lists or no match leaves pos at -1 and selects page
     * 0.
     */
    private void moveToWatchlist(String watchListID) {
        int pos = -1;

        if (!TextUtils.isEmpty(watchListID) && watchlists != null && watchlists.size() > 0) {
            for (int i = 0; i < watchlists.size(); i++) {
                if (watchListID.equalsIgnoreCase(watchlists.get(i).getWatchlistId())) {
                    pos = i;
                    break;
                }
            }
        }

        moveToWatchlist(pos + 1);
    }

    /**
     * Page 0 hides delete and rename, any later page shows them; the returned items are stored so
     * enableMenuItem acts on them.
     */
    private void moveToWatchlist(final int position) {

        if (menu != null) {
            if (position - 1 < 0) {
                deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menu, false);
                renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menu, false);
            } else {
                deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menu, true);
                renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menu, true);
            }
        }

        if (watchlists != null) {
            // Moves only when lists exist, the page is at most watchlists.size() and differs from
            // the current one. For page 0 the controller stores the string form of
            // Integer.MAX_VALUE, otherwise the page's watch list id.
            if(watchlists.size() != 0 && position - 1 < watchlists.size() && pager.getCurrentItem() != position) {
                pager.setCurrentItem(position, false);
                getController().setCurrentWatchlist(position - 1 < 0 ? Integer.toString(Integer.MAX_VALUE) : watchlists.get(position - 1).getWatchlistId());
            }
        }
    }

    /**
     * Shows the progress indicator, which updatingWatchlists hides; repeated calls while loading
     * do nothing.
     */
    protected void requestWatchlists() {
        if (!loading) {
            loading = true;
            indicator.setVisibility(View.VISIBLE);
            getController().requestWatchlists(false);
        }
    }

    /**
     * Searches only when the controller has no cached popular markets and its intro dialog is not
     * showing; results come back to updateMarketsList through this activity as listener.
     */
    protected void requestPopularMarkets() {
        final ApiMarketDTO[] popularMarkets = getController().getPopularMarkets();

        if ((popularMarkets == null || popularMarkets.length == 0) && !getController().introDialogIsShowing) {
            getController().requestSearchTags("", getController().getPopulatMarketsTag(), 200, this);
        }
    }

    /**
     * Shows the empty label only outside prelogin mode with no lists. Otherwise it installs a new
     * adapter over the shared list and selects a page.
     */
    protected void initTabs() {
        if (isWatchListsEmpty(watchlists)) {
            empty.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            adapter = new WatchlistAdapter(getSupportFragmentManager(), watchlists);
            pager.setAdapter(adapter);
            if (adapter.getCount() > 0) {
                String selectedWatchlistCode = Controller.currentWatchlistCode;
                // The flag is removed after first use, so later rebuilds fall back to the
                // controller's current watch list; an unset preference yields "-1".
                if (getIntent().hasExtra("initialScreenFlag")) {
                    getIntent().removeExtra("initialScreenFlag");
                    // Read Watchlist From Settings
                    selectedWatchlistCode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preference_initial_watchlist", "-1");
                }
                moveToWatchlist(selectedWatchlistCode);
            }
        }
    }

    /**
     * A reply is accepted when it has lists or a default list was already requested; in prelogin
     * mode isWatchListsEmpty is false, so any non-null reply is accepted. An empty reply otherwise
     * triggers one default list creation with order 0 and marks it requested, so the next empty
     * reply is accepted. In that branch loading stays set, so requestWatchlists is ignored until a
     * reply is accepted or onResume resets it. updatingWatchlists runs in both branches.
     */
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] newWatchlists) {
        if (newWatchlists != null && (!isWatchListsEmpty(Arrays.asList(newWatchlists)) || getSessionSettings().isDefaultWatchlistRequested())) {
            loading = false;
            indicator.setVisibility(View.GONE);
            watchlists = (newWatchlists == null) ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<ApiClientAccountWatchlistDTO>(Arrays.asList(newWatchlists));
            initTabs();
        } else {
            String defaultWatchlistName = getResources().getString(R.string.default_watchlist_name);
            getController().requestCreateWatchlist(defaultWatchlistName, 0);
            getSessionSettings().setDefaultWatchlistRequested(true);
            // Clearing the name means the selection check in updatingWatchlists cannot match the
            // default list's description.
            newWatchListName = null;
        }

        updatingWatchlists(newWatchlists != null ? Arrays.asList(newWatchlists) : null);
    }

    /**
     * Errors are only logged; the indicator and the loading flag are left unchanged.
     */
    public void onError(BaseRequest request, Throwable ciException) {
        Log.e(TAG, ciException.toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_WATCHLISTS, watchlists);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // If reading or casting the saved list throws, the lists and popular markets are
            // requested again.
            watchlists = (ArrayList<ApiClientAccountWatchlistDTO>)savedInstanceState.getSerializable(STATE_KEY_WATCHLISTS);
            initTabs();
        } catch (Exception e) {
            Log.d(TAG, "Can't restore instance from parcel");
            if (!Controller.getInstance().isPreloginMode()) {
                requestWatchlists();
            }
            requestPopularMarkets();
        }
    }

    /**
     * Only the first result is cached, while the controller still has none; fragments are then
     * told to refresh.
     */
    public void updateMarketsList(ApiMarketDTO[] markets) {
        final ApiMarketDTO[] popularMarkets = getController().getPopularMarkets();

        if (popularMarkets == null || popularMarkets.length == 0) {
            getController().setPopularMarkets(markets);
            notifyCallbacks();
        }
    }

    /**
     * Always false in prelogin mode, so that mode never shows the empty label.
     */
    private boolean isWatchListsEmpty(List<ApiClientAccountWatchlistDTO> watchlists) {
        return !Controller.getInstance().isPreloginMode() && (watchlists == null || watchlists.size() == 0);
    }

    /**
     * Implemented by page fragments: onInvalidateRequired follows view mode changes and popular
     * market loads, while onChangeFieldChanged relays a change field from one fragment to the
     * rest.
     */
    public interface WatchListFragmentCallback {
        void onInvalidateRequired();
        void onChangeFieldChanged(ChangeField changeField);
    }

    /**
     * Fragments add and remove themselves here; notifications iterate it in registration order.
     */
    private final ArrayList<WatchListFragmentCallback> mInvalidateListeners = new ArrayList<>();

    public void addWatchListFragmentCallback(WatchListFragmentCallback listener) {
        mInvalidateListeners.add(listener);
    }

    public void removeWatchListFragmentCallback(WatchListFragmentCallback listener) {
        mInvalidateListeners.remove(listener);
    }

    public void notifyCallbacks() {
        for (WatchListFragmentCallback listener : mInvalidateListeners) {
            listener.onInvalidateRequired();
        }
    }

    /**
     * The fragment that made the change is skipped so it is not notified of its own update.
     */
    public void notifyChangeFieldChanged(WatchListFragmentCallback exceptListener, ChangeField changeField) {
        for (WatchListFragmentCallback listener : mInvalidateListeners) {
            if (listener != exceptListener) {
                listener.onChangeFieldChanged(changeField);
            }
        }
    }

    /**
     * Page 0 is the popular markets fragment and page p shows watch list p - 1; a null list gives
     * a count of 1. initTabs passes the activity's own list object, so removals made through the
     * activity field show up here.
     */
    private class WatchlistAdapter extends StatePagerAdapter<WatchListFragment> {

        private final List<ApiClientAccountWatchlistDTO> watchlists;

        public WatchlistAdapter(FragmentManager fm, List<ApiClientAccountWatchlistDTO> watchlists) {
            super(fm);
            this.watchlists = watchlists;
        }

        @Override
        public int getCount() {
            return watchlists != null ? watchlists.size() + 1 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position > 0) {
                return WatchListFragment.makeInstance(watchlists.get(position - 1));
            } else {
                return new PopularMarketsFragment();
            }
        }

        /**
         * Pages are keyed by watch list id, with "Popular" as the key for page 0.
         */
        @Override
        public Object getItemKey(int position) {
            return position > 0 ? watchlists.get(position - 1).getWatchlistId() : "Popular";
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position > 0 ? watchlists.get(position - 1).getWatchlistDescription() : getString(R.string.popular_markets);
        }
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Tags one page-view event each time the scrolled position differs from the last reported one;
     * the label uses isListView, which returns the stored preference value.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        if (position == POPULAR_MARKETS_FRAGMENT && position != localyticsPositionSended) {
            localyticsPositionSended = position;
            LocalyticsUtils.tagPageViewedEvent(isListView() ? "Popular Markets (list view)" : "Popular Markets (grid view)");
        } else if (position != localyticsPositionSended) {
            localyticsPositionSended = position;
            LocalyticsUtils.tagPageViewedEvent(isListView() ? "Watchlist (list view)" : "Watchlist (grid view)");
        }
    }

    private boolean isListView() {
        return PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
    }
}
