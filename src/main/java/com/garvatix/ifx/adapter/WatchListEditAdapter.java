/*
 * Lists the markets of the watch list being edited, and each row has a delete button. Deleting
 * asks for confirmation, removes the market from the adapter at once and shows a snackbar. The
 * stored watch list is changed through the controller only when the snackbar closes without its
 * action, and the action puts the market back at its old index. Rows can be reordered by removal
 * and reinsertion, and renamed from fresh market information, with list refreshes held back while
 * a drag is in progress.
 */
package com.garvatix.ifx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.WatchListEditActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.ResourceUtils;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class WatchListEditAdapter extends ArrayAdapter<ApiMarketDTO> {
    private final WatchListEditActivity context;
    /**
     * While true, renames from market information do not refresh the list. Ending the drag
     * refreshes it.
     */
    private boolean isDraggingState = false;

    public WatchListEditAdapter(
            WatchListEditActivity context,
            List<ApiMarketDTO> objects) {
        super(context, R.layout.section_watch_list_edit_cell, objects);
        this.context = context;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = context.getLayoutInflater().inflate(R.layout.section_watch_list_edit_cell, null);
        final ApiMarketDTO bean = getItem(position);
        TextView nameLabel = (TextView) view.findViewById(R.id.label);
        nameLabel.setText(bean.getName());

        View container;
        // On a freshly inflated row both tags are null, so the container and the delete button are
        // looked up and cached in the tags.
        if (view.getTag() == null) {
            container = view.findViewById(R.id.container);
            view.setTag(container);
        } else {
            container = (View) view.getTag();
        }
		
		View deleteButton;

		if (container.getTag() == null) {
			deleteButton = view.findViewById(R.id.watchListEditCellDeleteButton);
			container.setTag(deleteButton);
		} else {
			deleteButton = (View) container.getTag();
		}

		// Ids come from hash codes so left and right focus moves between this row's container and
		// its own delete button.
		container.setId(container.hashCode());
		deleteButton.setId(deleteButton.hashCode());
		container.setNextFocusLeftId(deleteButton.getId());
		deleteButton.setNextFocusRightId(container.getId());

        final ApiMarketDTO market = getItem(position);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = context.getLayoutInflater();
                // The dialog body is inflated against the activity's dialog root view.
                View dialogView = inflater.inflate(R.layout.section_alert_dialog_two_buttons, (ViewGroup) context.findViewById(R.id.dialogRoot));

                new CustomAlertDialogBuilder(context)
                        .setTitle(R.string.delete_market)
                        .setMessage(ResourceUtils.format(context, R.string.are_you_sure_you_want_to_delete_x_market_from_y_watch_list, bean.getName(), context.getWatchlists().get(context.getCurrentWatchlistIndex()).getWatchlistDescription()))
                        .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
								// The index is captured before removal so the snackbar action can
								// reinsert the market at the same place.
								final int pos = getPosition(market);
								remove(market);
								notifyDataSetChanged();
								Snackbar.make((ViewGroup)context.getWindow().getDecorView(), R.string.back, Snackbar.LENGTH_LONG)
										.setCallback(new Snackbar.Callback() {
											@Override
											public void onDismissed(Snackbar snackbar, int event) {
												// Any dismissal other than pressing the action, such
												// as a timeout or swipe, commits the deletion
												// through the controller.
												if (event != DISMISS_EVENT_ACTION) {
													ApiClientAccountWatchlistDTO watchlist = Common
															.getWatchlist(Controller.currentWatchlistCode, context.getWatchlists());
													// If the current watch list code matches none of the
													// activity's watch lists, nothing is committed.
													if (watchlist == null) {
														return;
													}
													ApiClientAccountWatchlistDTO changed = context.getController()
															.removeFromWatchList(watchlist, market.getMarketId());
													// The watch list returned by the controller replaces
													// the one at the activity's current index, keeping
													// the activity's copy in step.
													context.getWatchlists().set(context.getCurrentWatchlistIndex(), changed);
													remove(market);
													// When the last market is gone, the indicator view
													// is hidden.
													if (getCount() == 0) {
														context.findViewById(com.dralevan.investforex.R.id.indicator)
																.setVisibility(View.GONE);
													}

												}
											}
										})
										.setAction(R.string.buy, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Puts the market back at the index it had before
												// deletion.
												insert(market, pos);
												notifyDataSetChanged();
											}
										}).show();
                            }
                        })
                        .setPositiveButtonText(R.string.yes)
                        .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .setNegativeButtonText(R.string.no)
                        .setView(dialogView)
                        .show();
            }
        });

        return view;
    }

    /**
     * toPosition is an index in the list after removal. For example, moving index 1 to index 3 in
     * A, B, C, D gives A, C, B after the removal and A, C, D, B after the insert.
     */
    public void move(int fromPosition, int toPosition) {
        ApiMarketDTO marketDTO = getItem(fromPosition);
        remove(marketDTO);
        notifyDataSetChanged();
        insert(marketDTO, toPosition);
        notifyDataSetChanged();
    }

    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        // Compares every supplied market with every row, so each row whose market id matches is
        // renamed, including duplicates.
        for (ApiMarketInformationDTO marketInformationItem : marketInformation){
            int marketId = marketInformationItem.getMarketId();
            for (int i =0; i < getCount(); i++) {
                if (getItem(i).getMarketId() == marketId) {
                    getItem(i).setName(marketInformationItem.getName());
                }
            }
        }
        if (!isDraggingState) {
            notifyDataSetChanged();
        }
    }

    public void setDraggingState(boolean isDraggingState) {
        this.isDraggingState = isDraggingState;
        // Turning dragging off refreshes the list so that renames made during the drag appear.
        if (!isDraggingState) {
            notifyDataSetChanged();
        }
    }
}
