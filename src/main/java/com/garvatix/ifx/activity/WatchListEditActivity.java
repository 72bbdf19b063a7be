/*
 * Lets the user browse, create, rename and delete watchlists, one pager page and tab per list.
 * Watchlist arrays arrive from the controller through updateWatchlists, which copies them into the
 * watchlists field and rebuilds the pager adapter. While dragging is on, an arriving array is
 * parked in newWatchlists and applied by setDraggingState(false). Create and rename run in child
 * screens whose results, in onActivityResult, become controller requests. The flags
 * selectNewWatchlist, renameWatchlist and updateWatchlist mark a request in flight, so onResume
 * shows a spinner instead of requesting the list again. Errors that arrive while paused are stored
 * and replayed in onResume.
 */
package com.garvatix.ifx.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WatchListEditActivity extends ThemeLanguageAwareActivity implements WatchlistsListener {

  /**
   * Request codes that let onActivityResult tell a create result from a rename result.
   */
  private static final int CREATE_WATCH_LIST_REQUEST_CODE = 1;
  private static final int RENAME_WATCH_LIST_REQUEST_CODE = 2;

  /**
   * Bundle key for the list, written in onSaveInstanceState and read back in
   * onRestoreInstanceState.
   */
  private static final String STATE_KEY_WATCHLISTS = "watchlists";

  private MenuItem addMenuItem;
  private MenuItem deleteMenuItem;
  private MenuItem renameMenuItem;

  private View indicator;
  private View empty;
  /**
   * Null until the first controller answer or a restore, and the add item stays disabled while it
   * is null; updatingWatchlists always replaces it with a fresh ArrayList.
   */
  private ArrayList<ApiClientAccountWatchlistDTO> watchlists;
  private ViewPager pager;

  private CheckableProgressDialog progressDialog;

  private WatchlistEditPageAdapter adapter;

  /**
   * Name typed in the create screen, used to recognise the new list when it comes back; reset
   * after every update that is not parked.
   */
  private String newWatchListName;

  private boolean selectNewWatchlist = false;
  private boolean renameWatchlist = false;

  private boolean updateWatchlist = false;
  private boolean wasException = false;
  private ApiException exception;
  private byte errorType;
  /**
   * While true, arriving arrays are parked, and neither the pager nor the live fragments are
   * rebuilt.
   */
  private boolean isDraggingState = false;
  /**
   * True only while moveToWatchlist changes the page itself, so the tab listener does not answer
   * that change with another move.
   */
  private boolean movingPager = false;
  /**
   * True at start and after every pause, so the first answer after resuming rebuilds the pager
   * even when the list is unchanged.
   */
  private boolean forceUpdate = true;
  /**
   * Latest array that arrived during dragging; only the newest is kept.
   */
  private ApiClientAccountWatchlistDTO[] newWatchlists;

  public List<ApiClientAccountWatchlistDTO> getWatchlists() {
    return watchlists;
  }

  @Override
  public void updateWatchlists(final ApiClientAccountWatchlistDTO[] res) {
    if (!isDraggingState) {
      updateWatchlist = false;
      renameWatchlist = false;

      // A null answer counts as an empty list; updatingWatchlists copies it, so the fixed-size
      // Arrays.asList view is never modified.
      List<ApiClientAccountWatchlistDTO> newWatchlists = res == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : Arrays.asList(res);
      // An equal list is skipped unless a rebuild is forced after a pause.
      if (!Common.isWatchlistEquals(watchlists, newWatchlists) || forceUpdate) {
        forceUpdate = false;
        updatingWatchlists(newWatchlists);
      }

      // Every answer that is not parked ends a create, rename or reload wait.
      dissmissProgressDialog();
      newWatchListName = null;
    } else {
      newWatchlists = res;
    }

    // Load timing stops whether the answer was applied or parked.
    AppAnalyzer.stop(AppAnalyzer.KEY_EDIT_WATCH_LIST_LOAD);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getController().addWatchlistsListener(this);
    getController().setCurrActionState((byte) 5);

    // An error stored while paused is shown now instead of requesting the list.
    if (wasException) {
      handlingException(exception, errorType);
    } else if (!selectNewWatchlist && !renameWatchlist && !updateWatchlist) {
      // The list is requested only when nothing is in flight; otherwise the spinner stays up until
      // updateWatchlists answers.
      getController().requestWatchlists(false);
    } else {
      showProgressDialog();
    }

    if (watchlists == null) {
      ActivityHelper.enableMenuItem(false, addMenuItem, deleteMenuItem, renameMenuItem);
    } else {
      // Redraws at once from the list already held, e.g. after a restore, without waiting for the
      // controller.
      updatingWatchlists(watchlists);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    getController().removeWatchlistsListener(this);
    // Forces a rebuild on the next answer after resuming.
    forceUpdate = true;

    selectNewWatchlist = false;
    renameWatchlist = false;
  }

  @Override
  protected boolean shouldClearQueueInOnPause() {
    // Answers false while a create, rename or reload is in flight; it reads the flags, so their
    // values at the moment it is called decide the result.
    return !selectNewWatchlist && !renameWatchlist && !updateWatchlist;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      if (requestCode == CREATE_WATCH_LIST_REQUEST_CODE) {
        // Kept so updatingWatchlists can recognise the created list by its description.
        newWatchListName = (String) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_name");
        getController().requestCreateWatchlist(newWatchListName, getNewWatchlistOrder());
        // onActivityResult runs before onResume, so onResume sees this flag and shows the spinner
        // instead of requesting the list again.
        selectNewWatchlist = true;
      } else if (requestCode == RENAME_WATCH_LIST_REQUEST_CODE) {
        String newDescription = (String) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_name");
        // Index that this activity passed to the rename screen, so it points into the same list.
        int position = (Integer) data.getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_index");

        getController().requestRenameWatchlist(watchlists.get(position), newDescription);
        // Marks the renamed list as the controller's current watchlist before the answer arrives.
        getController().setCurrentWatchlist(watchlists.get(position).getWatchlistId());
        renameWatchlist = true;
      }
    }
  }

  /**
   * Returns one past the highest display order, or 0 for no lists; e.g. orders 0, 3, 1 give 4.
   */
  private int getNewWatchlistOrder() {
    if (watchlists.size() == 0) return 0;

    int maxOrder = watchlists.get(0).getDisplayOrder();

    for (int i = 1; i < watchlists.size(); i++) {
      if (watchlists.get(i).getDisplayOrder() > maxOrder) {
        maxOrder = watchlists.get(i).getDisplayOrder();
      }
    }

    return maxOrder + 1;
  }

  /**
   * Shows the empty label instead of the pager when there are no lists; otherwise builds a new
   * adapter over the current list, so every call recreates the pages.
   */
  private void fillScrollView() {
    if (watchlists == null || watchlists.size() == 0) {
      empty.setVisibility(View.VISIBLE);
      pager.setVisibility(View.GONE);
      return;
    } else {
      empty.setVisibility(View.GONE);
      pager.setVisibility(View.VISIBLE);
    }

    adapter = new WatchlistEditPageAdapter(getSupportFragmentManager(), watchlists);
    pager.setAdapter(adapter);
  }

  /**
   * Finds the list by case-insensitive id; an empty or unknown id leaves idx at -1, which the int
   * overload turns into 0.
   */
  private void moveToWatchlist(final String watchListId) {
    int idx = -1;

    if (!TextUtils.isEmpty(watchListId)) {
      if (watchlists != null && watchlists.size() > 0) {
        for (int i = 0; i < watchlists.size(); i++) {
          if (watchListId.equalsIgnoreCase(watchlists.get(i).getWatchlistId())) {
            idx = i;
            break;
          }
        }
      }
    }

    moveToWatchlist(idx);
  }

  /**
   * Ending dragging first can apply a parked array, which replaces watchlists before the size
   * checks below read it.
   */
  private void moveToWatchlist(final int move) {
    setDraggingState(false);
    if (watchlists == null || watchlists.size() == 0) {
      // With no lists, the controller's current watchlist is set to an empty id.
      getController().setCurrentWatchlist("");
      return;
    }

    // Clamps the index into range; with 3 lists, 5 becomes 2 and -1 becomes 0.
    final int current = move >= watchlists.size() ? watchlists.size() - 1 : move;
    final int idx = current >= 0 ? current : 0;
    // Posted to the handler, so the page switch and selection run after the current call, e.g.
    // after setAdapter, has returned.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (pager.getCurrentItem() != idx) {
          movingPager = true;
          pager.setCurrentItem(idx, false);
          movingPager = false;
        }

        getController().setCurrentWatchlist(watchlists.get(idx).getWatchlistId());
      }
    });
  }

  /**
   * Returns the descriptions in list order, which the create and rename screens receive.
   */
  private String[] getDescriptionsArray(final List<ApiClientAccountWatchlistDTO> list) {
    if (list == null || list.size() == 0) return new String[0];

    final String[] result = new String[list.size()];
    for (int i=0; i<list.size(); i++) {
      result[i] = list.get(i).getWatchlistDescription();
    }

    return result;
  }

  @Override
  protected void buildLayout(Bundle savedInstanceState) {
    setContentView(R.layout.screen_watch_list_edit);

    indicator = findViewById(com.dralevan.investforex.R.id.indicator);
    empty = findViewById(R.id.emptyLabel);
    pager = (ViewPager) findViewById(R.id.watchListPager);

    TabLayout tab = (TabLayout) findViewById(com.dralevan.investforex.R.id.tabLayout);
    // Tabs take their titles from the adapter's getPageTitle.
    tab.setupWithViewPager(pager);
    // Selecting a tab makes that list the controller's current watchlist. The page moveToWatchlist
    // selects itself is not answered with another move.
    tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        if (!movingPager) moveToWatchlist(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) { }

      @Override
      public void onTabReselected(TabLayout.Tab tab) { }
    });

    setTitle(R.string.watchlists);
    enableAccountButton(false);
  }

  @Override
  protected void prepareOptionsMenu(final Menu menu) {
    super.prepareOptionsMenu(menu);

    ActivityHelper.showMenuItem(R.id.menu_done, menu, true);
    addMenuItem = ActivityHelper.showMenuItem(R.id.menu_create_watchlist, menu, true);
    deleteMenuItem = ActivityHelper.showMenuItem(R.id.menu_delete_watchlist, menu, true);
    renameMenuItem = ActivityHelper.showMenuItem(R.id.menu_rename_watchlist, menu, true);

    // Delete and rename need at least one list; add is disabled only before the first load.
    if (watchlists == null || watchlists.size() == 0) {
      ActivityHelper.enableMenuItem(false, deleteMenuItem, renameMenuItem);
    }

    if (watchlists == null) {
      ActivityHelper.enableMenuItem(false, addMenuItem);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Done closes the screen even when offline; every other item below needs a connection and a
    // loaded list.
    if (item.getItemId() == R.id.menu_done) {
      finish();
      return true;
    }

    if (!getController().isConnected()) {
      flashConnectionState();
      return true;
    }

    if (watchlists == null) return true;

    if (item.getItemId() == R.id.menu_create_watchlist) {
      Intent intent = new Intent(this, WatchListCreateActivity.class);
      // Existing descriptions go to the create screen along with the request.
      intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_descriptions", getDescriptionsArray(watchlists));
      startActivityForResult(intent, CREATE_WATCH_LIST_REQUEST_CODE);
      overridePendingTransition(R.anim.slide_up, R.anim.stub);
      return true;
    } else if (item.getItemId() == R.id.menu_rename_watchlist) {
      if (watchlists != null && watchlists.size() > 0) {
        // Rename applies to the list on the current page.
        final int idx = pager.getCurrentItem();
        final String[] descriptions = getDescriptionsArray(watchlists);
        final String description = watchlists.get(idx).getWatchlistDescription();

        final Intent intent = new Intent(this, WatchListRenameActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_index", idx);
        intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_descriptions", descriptions);
        intent.putExtra("com.garvatix.ifx.intent_extra.watch_list_name", description);

        startActivityForResult(intent, RENAME_WATCH_LIST_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_up, R.anim.stub);
      }

      return true;
    } else if (item.getItemId() == R.id.menu_delete_watchlist) {
      if (watchlists != null && watchlists.size() > 0) {
        // The last list cannot be removed, so only an alert is shown.
        if (watchlists.size() == 1) {
          View alertDialogView = getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, (ViewGroup)findViewById(R.id.dialogRoot));

          new CustomAlertDialogBuilder(this)
          .setTitle(R.string.last_watch_list)
          .setMessage(R.string.sorry_you_cannot_remove_the_last_watch_list)
          .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // do nothing
            }
          })
          .setView(alertDialogView)
          .show();
        } else {
          // Index and id are captured when the dialog opens and used by the confirm action.
          final int idx = pager.getCurrentItem();
          final String description = watchlists.get(idx).getWatchlistDescription();
          final String currentCode = watchlists.get(idx).getWatchlistId();
          View alertDialogView = getLayoutInflater().inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup)findViewById(R.id.dialogRoot));

          new CustomAlertDialogBuilder(this)
          .setTitle(R.string.delete_watch_list)
          .setMessage(ResourceUtils.format(this, R.string.are_you_sure_you_want_to_delete_the_watch_list_called_x, description))
          .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Removes the list locally and rebuilds the pager at once, without waiting for the
              // controller's answer.
              watchlists.remove(idx);

              LocalyticsUtils.tagWatchlistDeleted(description);
              getController().requestDeleteWatchlist(currentCode);

              fillScrollView();
            }
          })
          .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // do nothing
            }
          })
          .setView(alertDialogView).show();
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void updatingWatchlists(List<ApiClientAccountWatchlistDTO> res){
    // Copies the answer, so removals on watchlists do not touch the caller's list.
    watchlists = res == null ? new ArrayList<ApiClientAccountWatchlistDTO>() : new ArrayList<ApiClientAccountWatchlistDTO>(res);
    ActivityHelper.enableMenuItem(true, addMenuItem);

    if (watchlists.size() > 0) {
      ActivityHelper.enableMenuItem(true, deleteMenuItem, renameMenuItem);
    }

    // Hides the loading indicator once any answer has been applied.
    indicator.setVisibility(View.GONE);

    // While dragging, the list is replaced but the pager keeps its pages.
    if (!isDraggingState) {
      fillScrollView();
    }

    // Looks for the created list at the end of the answer; the flag stays set until an answer's
    // last description equals the typed name.
    if (selectNewWatchlist && res.size() > 0) {
      ApiClientAccountWatchlistDTO newWatchlist = res.get(res.size() - 1);

      if (newWatchlist.getWatchlistDescription().equals(newWatchListName)) {
        String watchListCode = newWatchlist.getWatchlistId();
        getController().setCurrentWatchlist(watchListCode);
        moveToWatchlist(watchListCode);

        selectNewWatchlist = false;
      }
    } else {
      // Otherwise the pager returns to the controller's current watchlist, or the first page if
      // that id is missing.
      moveToWatchlist(Controller.currentWatchlistCode);
    }
  }

  /**
   * The dialog is created once and reused; it cannot be cancelled, so only dissmissProgressDialog
   * closes it.
   */
  private void showProgressDialog() {
    if (progressDialog == null) {
      progressDialog = new CheckableProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(getResources().getText(R.string.please_wait));
      progressDialog.setCancelable(false);
    }

    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  private void dissmissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(STATE_KEY_WATCHLISTS, watchlists);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    watchlists = (ArrayList) savedInstanceState.getSerializable(STATE_KEY_WATCHLISTS);
  }

  @Override
  public void handleException(final ApiException ex, final byte errType) {
    if (isPaused()) {
      wasException = true;
      exception = ex;
      errorType = errType;
    } else {
      handlingException(ex, errType);
    }
  }

  @Override
  public void showExceptionDialog(ApiException e, String errorMessage) {
    // The title depends on whether the error carries a code; both OK and cancel reload the list
    // through updateWatchlist.
    new CustomAlertDialogBuilder(this)
    .setLayout(R.layout.section_alert_dialog_ok)
    .setTitle(e.getErrorCode() == ApiException.NO_ERROR_CODE ? R.string.error : R.string.server_error)
    .setMessage(String.valueOf(errorMessage.trim()))
    .setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        updateWatchlist();
      }
    })
    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        updateWatchlist();
      }
    })
    .setCanceledOnTouchOutside(false)
    .show();
  }

  @Override
  public void onError(BaseRequest request, Throwable exception) {

  }

  /**
   * Clears every in-flight flag, so the next onResume requests the list again, then hands the
   * error to the base handling.
   */
  private void handlingException(final ApiException e, final byte errType) {
    updateWatchlist = false;
    renameWatchlist = false;
    selectNewWatchlist = false;
    wasException = false;
    dissmissProgressDialog();
    super.handleException(e, errType);
  }

  private void updateWatchlist() {
    // The flag is set before the request, so an onResume during the request shows the spinner
    // instead of requesting again.
    updateWatchlist = true;
    getController().requestWatchlists(false);
    showProgressDialog();
  }

  /**
   * Caches fragments by watchlist id under soft references, so a list keeps the same fragment
   * until memory pressure clears it.
   */
  private class WatchlistEditPageAdapter extends StatePagerAdapter {

    private List<ApiClientAccountWatchlistDTO> watchlists = new ArrayList<ApiClientAccountWatchlistDTO>();

    private final HashMap<String, SoftReference<WatchListEditFragment>> pageReferenceMap = new HashMap<String, SoftReference<WatchListEditFragment>>();

    public WatchlistEditPageAdapter(FragmentManager fm, List<ApiClientAccountWatchlistDTO> watchlists) {
      super(fm);
      updateWatchLists(watchlists);
    }

    /**
     * Null clears the held list; otherwise the caller's list object is held directly, without a
     * copy. Live fragments get their list's new data unless dragging is on.
     */
    public void updateWatchLists(List<ApiClientAccountWatchlistDTO> watchlists) {
      if (watchlists == null) {
        this.watchlists.clear();
      } else {
        this.watchlists = watchlists;
      }

      for (ApiClientAccountWatchlistDTO watchlistDTO : this.watchlists) {
        SoftReference<WatchListEditFragment> softReference = pageReferenceMap.get(watchlistDTO.getWatchlistId());
        WatchListEditFragment pageReference = null;

        if (softReference != null) {
          pageReference = softReference.get();
        }

        if (pageReference != null && !isDraggingState) {
          pageReference.updateWatchlist(watchlistDTO);
        }
      }

      notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
      // Reuses a cached fragment for this id, or creates one and caches it.
      String key = watchlists.get(i).getWatchlistId();
      SoftReference<WatchListEditFragment> softReference = pageReferenceMap.get(key);
      WatchListEditFragment pageReference = null;

      if (softReference != null) {
        pageReference = softReference.get();
      }

      if (pageReference == null) {
        pageReference = WatchListEditFragment.newInstance(WatchListEditActivity.this, watchlists.get(i));
        pageReferenceMap.put(key, new SoftReference<WatchListEditFragment>(pageReference));
      }

      return pageReference;
    }

    @Override
    public Object getItemKey(final int position) {
      return watchlists.get(position).getWatchlistId();
    }

    @Override
    public int getCount() {
      return watchlists.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      // Calls getItem, so asking for a title can create the page's fragment.
      return ((WatchListEditFragment)getItem(position)).getTitle();
    }
  }

  public int getCurrentWatchlistIndex() {
    return pager.getCurrentItem();
  }

  public void setDraggingState(boolean draggingState) {
    // Starting a drag discards any parked array.
    isDraggingState = draggingState;

    if (isDraggingState) {
      newWatchlists = null;
    } else {
      // The parked array is cleared before it is applied, so a later setDraggingState(false),
      // including the one inside moveToWatchlist, does not reapply it.
      if (newWatchlists != null) {
        final ApiClientAccountWatchlistDTO[] parked = newWatchlists;
        newWatchlists = null;
        updateWatchlists(parked);
      }
    }
  }
}
