/*
 * Provides the shared base for trade screens that can show a collapsible panel with a trading
 * signal's entry, stop and profit levels. Subclasses call initiateSignalExpandedViews to bind the
 * views and start the panel collapsed, then feed updates through updateSignalExpanded. In signal
 * mode the options menu gets an expand item whose click, like a click on the panel itself, calls
 * setConstraintExpanded with the current isExpandedSignal flag, and the posted runnable flips that
 * flag. The menu arrow and the panel height are kept in step by reading the height just after it
 * is set.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.PNLCalculations;
import com.garvatix.ifx.util.PreLoginHelper;
import com.garvatix.signals.ui.entities.UISignal;
import com.garvatix.signals.ui.views.SignalRemainingView;
import com.garvatix.signals.utils.SignalsHelper;

/**
 * Both the menu item and the panel pass isExpandedSignal in, so a true value collapses the panel
 * and a false value expands it.
 */
public abstract class BaseTradeActivity extends ThemeLanguageAwareActivity
    implements PreLoginHelper.OnMarketInformationCheckedListener {

  // The view containing all our post-trigger info, collapsible
  public ConstraintLayout expandedRoot;
  /**
   * Starts false to match the zero height set in initiateSignalExpandedViews, and changes only
   * inside the runnable posted by setConstraintExpanded.
   */
  public boolean isExpandedSignal = false;
  /**
   * Decides whether the expand menu item is shown and whether its action view gets a click
   * listener.
   */
  public boolean signalMode;

  // RemainingView controller and time remaining display
  public SignalRemainingView remainingView;

  // Expanded signals views and reference info
  public ImageView arrow;
  /**
   * Supplies the decimal places for the stop and profit levels, and the point descriptions are
   * skipped while it is null.
   */
  ApiMarketInformationDTO info;
  public UISignal signal;

  // Entry, stop & profit level views
  public TextView entry;
  public TextView stop;
  public TextView profit;

  // Entry, stop & profit points views
  public TextView entryPoints;
  public TextView stopPoints;
  public TextView profitPoints;

  // Direction BUY/SELL and market name views
  public TextView marketDirectionText;
  public TextView marketDirectionName;

  /**
   * Stays null until assigned, which is why the configuration handler checks it before refreshing.
   */
  TradeDialogBuilder tradeDialog;

  /*************************************************************************
   * ACTIVITY LIFECYCLE
   *************************************************************************/


  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // An open trade dialog is refreshed here so it can follow the new configuration.
    if (tradeDialog != null) {
      tradeDialog.refresh();
    }
  }

  /*************************************************************************
   * ACTIVITY MENU
   *************************************************************************/

  @Override protected void prepareOptionsMenu(Menu menu) {
    super.prepareOptionsMenu(menu);
    // The item stays hidden outside signal mode, which matches the arrow and listener being set up
    // only when signalMode is true.
    ActivityHelper.showMenuItem(R.id.menuSignalExpand, menu, signalMode);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (signalMode) {
      // The arrow is found only in signal mode, so elsewhere it remains null and animateArrow does
      // nothing.
      View menuItem = menu.findItem(R.id.menuSignalExpand).getActionView();
      arrow = menuItem.findViewById(R.id.signalExpandArrow);
      menuItem.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          setConstraintExpanded(isExpandedSignal);
        }
      });
    }
    // Returning true keeps the menu visible.
    return true;
  }

  /*************************************************************************
   * EXPANDED SIGNALS VIEWS
   *************************************************************************/

  // Expand or collapse our expanded signals view
  public void setConstraintExpanded(final boolean expanded) {
    // The change runs as a posted runnable on expandedRoot rather than straight away, and the flag
    // flips there as well.
    expandedRoot.post(new Runnable() {
      @Override public void run() {
        // A true value (currently open) sets the height to the zero dimension, and false sets
        // MATCH_PARENT. For example, with isExpandedSignal false a click expands the panel and
        // leaves the flag true.
        expandedRoot.getLayoutParams().height = expanded ?
            getResources().getDimensionPixelSize(R.dimen.zero) :
            ConstraintLayout.LayoutParams.MATCH_PARENT;
        AutoTransition transition = new AutoTransition();
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transition.setDuration(300);
        // This animates the layout change made to the params just above.
        TransitionManager.beginDelayedTransition(expandedRoot, transition);
        // Runs after the height has changed, so the rotation it picks reflects the new state.
        animateArrow(arrow);
        isExpandedSignal = !isExpandedSignal;
      }
    });
  }

  // Animate arrow accordingly
  public void animateArrow(ImageView arrow) {
    if (arrow != null) {
      arrow.animate()
          .rotation(expandedRoot.getLayoutParams().height == ConstraintLayout.LayoutParams.MATCH_PARENT ? 180 : 0)
          .setDuration(300).start();
    }
  }

  // Retrieve all our views
  public void initiateSignalExpandedViews() {
    // This must run before setConstraintExpanded or updateSignalExpanded, because both use these
    // fields without null checks.
    entry = findViewById(R.id.entryValueText);
    entryPoints = findViewById(R.id.entryDescriptionText);
    stop = findViewById(R.id.stopValueText);
    stopPoints = findViewById(R.id.stopDescriptionText);
    profit = findViewById(R.id.profitValueText);
    profitPoints = findViewById(R.id.profitDescriptionText);
    marketDirectionText = findViewById(R.id.marketDirectionText);
    marketDirectionName = findViewById(R.id.marketNameText);
    remainingView = findViewById(R.id.remainingView);

    expandedRoot = findViewById(R.id.expandedRoot);
    expandedRoot.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.zero);
    expandedRoot.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setConstraintExpanded(isExpandedSignal);
      }
    });
  }

  // Update signal expanded views accordingly
  public void updateSignalExpanded(StreamingPriceDTO streamingPriceDTO) {

    if (signal != null) {

      // The trigger price is shown as raw text, while stop and profit are formatted by info's
      // decimal places.
      entry.setText(String.valueOf(signal.getTriggerPrice()));
      stop.setText(SignalsHelper.INSTANCE.applyMarketInfoDecimalPlacesFormatting(info, signal.getStopPrice()));
      profit.setText(SignalsHelper.INSTANCE.applyMarketInfoDecimalPlacesFormatting(info, signal.getTakeProfitLevel()));

      marketDirectionText.setText(SignalsHelper.INSTANCE.getDirection(this, signal));
      marketDirectionText.setTextColor(SignalsHelper.INSTANCE.getDirectionColor(this, signal));
      marketDirectionName.setText(signal.getMarketName());

      // The three descriptions differ only in stop/limit type and the last three flags. They need
      // both a live price and market info, so until both arrive the earlier texts stay as they
      // were.
      if (streamingPriceDTO!= null && info != null) {
        entryPoints.setText(
            SignalsHelper.INSTANCE.createSignalStopLimitDescription(getResources(), signal, streamingPriceDTO, PNLCalculations.StopLimitType.NONE,
                info, true, true, false));
        stopPoints.setText(
            SignalsHelper.INSTANCE.createSignalStopLimitDescription(getResources(), signal, streamingPriceDTO, PNLCalculations.StopLimitType.STOP,
                info, true, false, true));
        profitPoints.setText(
            SignalsHelper.INSTANCE.createSignalStopLimitDescription(getResources(), signal, streamingPriceDTO, PNLCalculations.StopLimitType.LIMIT,
                info, true, false, true));
      }
    }
  }

  /*************************************************************************
   * REMAINING VIEW
   *************************************************************************/

  // Start the associated remainingView
  public void startRemainingView(UISignal signal) {
    // remainingView must already be bound by initiateSignalExpandedViews.
    if (signal != null) {
      remainingView.setupSignal(signal);
    }
  }

  /***************************************************************************
   * SIGNAL / MARKET INFORMATION
   ***************************************************************************/

  @Override public void setMarketInformation(ApiMarketInformationDTO information) {
  }
}
