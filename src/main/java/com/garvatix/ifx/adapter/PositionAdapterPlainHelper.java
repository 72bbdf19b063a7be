/*
 * Binds one open-position row of a list: on first use it inflates the cell and caches its views in
 * a ViewHolder, then on every call fills the title, direction, quantity, current price, profit or
 * loss and change fields from the adapter's item and market information. The holder keeps a list
 * of active elements that the close button joins or leaves depending on market status, so that
 * list is emptied whenever a recycled row is rebound. Tapping the swapping price view asks the
 * adapter for the next change field, and a long press opens the re-trade dialog. The close
 * button's role depends on market status and on whether trading is enabled.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;
import com.garvatix.ifx.activity.helper.PositionHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;
import com.garvatix.ifx.view.SplitPriceView;
import com.garvatix.ifx.view.SwappingFlatPriceView;
import com.garvatix.ifx.view.TextViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class PositionAdapterPlainHelper extends PositionAdapterHelper {
	public static final String TAG = PositionAdapterPlainHelper.class.getSimpleName();
	private final ThemeLanguageAwareListActivity mContext;

	/**
	 * Caches the row's views. The list, name, price and change accessors hand these views to the
	 * shared change-field and market-status styling code.
	 */
	public class ViewHolder extends ChangeFieldAdapterHolder {
        TextView title;
        FlatPriceView type;
        FlatPriceView count;
        ImageView arrow;
        FlatPriceView currentPrice;
        FlatPriceView pl;
        SwappingFlatPriceView changingView;

        public View container;
        public Button closeButton;
        ImageView phoneOverlay;

		public ViewHolder(final View target, final ChangeFieldHolder holder) { super(target, holder); }
		/**
		 * Created on the first add. getActiveElements returns null until something has been added,
		 * and after removeActiveElements it returns an empty list.
		 */
		private List<IView> actives = null;

		@Override
		public IImageView getMarketStatusIconView() {
			// Builds a new wrapper around the arrow image on each call rather than caching one.
			return new ImageViewWrapper(arrow);
		}

		@Override
		public ITextView getMarketNameView() {
			return new TextViewWrapper(title);
		}

		@Override
		public ITextView getPriceView() {
			return currentPrice;
		}

		@Override
		public ITextView getChangeView() {
			return pl;
		}

		public void addActiveElements(IView activeElement) {
			if (actives == null) {
				actives = new ArrayList<>();
			}
			actives.add(activeElement);
		}

		public void removeActiveElements() {
			if (actives == null) {
				return;
			}
			actives.clear();
		}

		public void removeFromActiveElements(IView el) {
			if (actives == null) {
				return;
			}
			actives.remove(el);
		}

		@Override
		public List<IView> getActiveElements() {
			return actives;
		}
    };
    
    protected final PlaneMarketStatusSelector selector;

	public PositionAdapterPlainHelper(ThemeLanguageAwareListActivity context) {
		super(context);
		selector = new PlaneMarketStatusSelector(context);
		mContext = context;
	}
	
	@Override
	@SuppressWarnings("deprecation")
    public View getView(final int position, ListSelectionHelper listSelHelper, View convertView, final boolean isTradeEnabled) {
		// Trading disabled by time is handled like a closed market for the close button below.
		final boolean isDisabledOnTime = !isTradeEnabled;
        ViewHolder holder;
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.section_position_cell_widget, null);
            // Only freshly inflated rows get the change-field click listener and default id.
            // Recycled rows keep the ones set when they were created.
            holder = new ViewHolder(view, adapter.getChangeFieldHolder());
            holder.title = (TextView) view.findViewById(R.id.positionCellTitle);
            holder.type = (FlatPriceView) view.findViewById(R.id.positionCellType);
            holder.count = (FlatPriceView) view.findViewById(R.id.positionCellCount);
            holder.arrow = (ImageView) view.findViewById(R.id.price_direction_arrow);
            holder.currentPrice = (FlatPriceView) view.findViewById(R.id.positionCellCurrentPrice);
            holder.pl = (FlatPriceView) view.findViewById(R.id.positionCellProfitLoss);
            holder.changingView = (SwappingFlatPriceView) view.findViewById(R.id.positionCellOpenPrice);

            if (holder.changingView != null) {
                holder.changingView.setDefaultId(adapter.getCurrentChangeField().id());
                holder.changingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.nextChangeField();
                    }
                });
            }

            holder.container = view.findViewById(R.id.container);
            holder.closeButton = (Button) view.findViewById(R.id.positionCellCloseButton);
            holder.phoneOverlay = (ImageView) view.findViewById(R.id.PhoneImageOverlay);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
			// The close button is added back to the active elements below only when it is usable,
			// so the list left over from the row's previous position must go.
			holder.removeActiveElements();
            view = convertView;
        }
        
        OpenPositionsAdapterDTO position_ = adapter.getItem(position);
        ApiMarketInformationDTO marketInfo = adapter.getMarketInfo(position_.getMarketId());

		String title = KnockoutUtil.INSTANCE.widgetCreatePositionTitle(marketInfo, position_);
        
        holder.title.setText(title);

        if (position_.getDirection() != null) {
            holder.type.setText(PositionHelper.INSTANCE.getDirection(position_));
        }

        holder.count.setText(Common.decimalFormat(position_.getQuantity()));
        
        // Zoomed price display is used only for FX markets that are not option markets. The open
        // price field below follows the same choice.
        final boolean isFxMarket = Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo); 
        holder.currentPrice.setUseZoom(isFxMarket);

	    Common.PnLInfo pnLInfo = Common.calculatePnL(position_, marketInfo);
	    // Stays -1 when there is no P&L. Otherwise values within 1e-05 of zero count as flat: a
	    // PnL of 0.000003 gives 0, 2.5 gives 1 and -0.5 gives -1.
	    int pnlDirection = -1;
	    
	    if (!pnLInfo.Empty) {
	        if (pnLInfo.PnL > 1e-05) {
	            pnlDirection = 1;
	        } else {
	            if (pnLInfo.PnL < -1e-05) 
	                pnlDirection = -1;
	            else pnlDirection = 0;
	        }
	        holder.pl.setText(Common.formatMoneyWithCurrencyCode(pnLInfo.PnlCurrency, pnLInfo.PnL));
	    } else {
	        holder.pl.setText("");
	    }
		 
        final int decimalPlaces = PositionHelper.INSTANCE.getDecimalPlaces(position_);
		// A price of -1 or below, or negative decimal places, means no usable price. The view then
		// gets -1 with zero decimals, the same value the open price field uses when it is not
		// ready.
		if(PositionHelper.INSTANCE.getCurrentPrice(marketInfo, position_) > -1 && decimalPlaces >= 0) {
			Common.applyPriceToView(PositionHelper.INSTANCE.getCurrentPrice(marketInfo, position_), holder.currentPrice, decimalPlaces);
		} else {
			Common.applyPriceToView(-1, holder.currentPrice, 0);
		}
		
		 // Each change field is drawn either in the swapping view, if it is the currently selected
		 // field, or in the holder's extra view with that field's id.
		 ChangeField current = adapter.getCurrentChangeField();
		 ChangeField[] fields = adapter.getChangeFieldHolder().fields();
		 ITextView textView = null;
		 SplitPriceView priceView = null;
		 // With no extra views only one field is drawn. Fields with no view hit the continue
		 // before the break check, so the loop skips them until it has filled the current field
		 // and then stops.
		 final boolean singleField = !holder.haveAdditionalViews();
		 for (ChangeField cf : fields) {
			 if (cf == current) {
				 textView = holder.changingView;
				 if (holder.changingView != null) {
					 priceView = holder.changingView;
					 holder.changingView.setFieldId(current.id());
				 }
			 } else {
				 textView = holder.getAdditionalView(cf.id());
				 priceView = (SplitPriceView)textView;
			 }
			 // A field with no view in this layout is skipped.
			 if (textView == null || priceView == null) {
				 continue;
			 }
			switch (cf.id()) {
				case R.id.ChangeField_open_price: {
					priceView.setUseZoom(isFxMarket);
					// The open price depends on the current price already written above. If the
					// current price view is empty or decimal places are unknown, the open price
					// shows the not-ready value.
					if (!(decimalPlaces < 0 || TextUtils.isEmpty(holder.currentPrice.getText()))) {
						Common.applyPriceToView(PositionHelper.INSTANCE.getOpenPrice(marketInfo, position_), priceView, decimalPlaces);
					} else {
						// not ready
						Common.applyPriceToView(-1, priceView, 0);
					}
					break;
				}
				case R.id.ChangeField_margin_request: {
					priceView.setUseZoom(false);
					textView.setText(Common.formatMoney(position_.getMarginRequirementConverted().doubleValue()));
					break;
				}
				case R.id.ChangeField_open_date: {
					priceView.setUseZoom(false);
					String date = Common.formatDate(position_.getLastChangedDateTimeUTC().getTime(), mContext);
					textView.setText(date);
					break;
				}
				default:
			}
			if (singleField)
				break;
		 }

		 // Alternates row shading. Position 3 gives parity 1 and the odd colour and drawable,
		 // while position 4 gives the even ones.
		 int rowParity = position % 2;
		 view.setBackgroundColor(rowParity == 0 ? evenRowColour : oddRowColour);
		 
		holder.container.setBackgroundResource(rowParity == 0 ? evenDrawable : oddDrawable);
		holder.container.setPressed(false);
		holder.closeButton.setPressed(false);

		// Gives both views ids taken from their hash codes, so left and right focus moves between
		// this row's container and its own close button.
		holder.container.setId(holder.container.hashCode());
		holder.closeButton.setId(holder.closeButton.hashCode());
		holder.container.setNextFocusLeftId(holder.closeButton.getId());
		holder.closeButton.setNextFocusRightId(holder.container.getId());
        holder.container.setClickable(true);
		
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				OpenPositionsAdapterDTO position_ = adapter.getItem(position); // fetch the current item at click time
				adapter.openReTradeDialog(mContext, position_);
				return true;
			}
		});

			// Phone-only markets turn the close button into a call button. It is enabled only when
			// the controller has a non-empty support phone number.
			if (Common.MARKET_STATUS_PHONE_ONLY == position_.getMarketStatusSummary()) {
				holder.removeFromActiveElements((IView) holder.closeButton);
				holder.phoneOverlay.setVisibility(View.GONE);
				holder.closeButton.setEnabled(!TextUtils.isEmpty(Controller.getInstance().getSupportPhone()));
				holder.closeButton.setText(R.string.call);
				holder.closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityHelper.requestCustomerServiceDialing(mContext);
					}
				});
			} else {
				//enable button if price for this type of market is not disabled
				if (Common.MARKET_STATUS_CLOSED == position_.getMarketStatusSummary() ||
						Common.MARKET_STATUS_SUSPENDED == position_.getMarketStatusSummary() ||
						Common.MARKET_STATUS_INDICATIVE == position_.getMarketStatusSummary() ||
						isDisabledOnTime) {
					// For closed, suspended or indicative markets, or while trading is disabled,
					// the button is blanked and disabled and the overlay shows a status icon.
					holder.removeFromActiveElements((IView) holder.closeButton);
					holder.closeButton.setEnabled(false);
					holder.closeButton.setClickable(false);
					holder.closeButton.setText("");
					// If the market is normal but trading is disabled by time, the overlay shows
					// the closed-market icon instead of the normal one.
					if (isDisabledOnTime && (position_.getMarketStatusSummary() == Common.MARKET_STATUS_NORMAL)) {
						holder.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(Common.MARKET_STATUS_CLOSED));
					} else {
						holder.phoneOverlay.setImageResource(selector.getMarketStatusDefaultIconId(position_.getMarketStatusSummary()));
					}
					holder.phoneOverlay.setVisibility(View.VISIBLE);
				} else {
					holder.phoneOverlay.setVisibility(View.GONE);
					holder.closeButton.setText(R.string.close);
					holder.closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					// Multidirection positions show the close caption but stay disabled and
					// outside the active elements. Other positions get an enabled button that
					// joins them.
					if (position_.isMultidirection()) {
						holder.removeFromActiveElements((IView) holder.closeButton);
						holder.closeButton.setEnabled(false);
					} else {
						holder.addActiveElements((IView) holder.closeButton);
						holder.closeButton.setEnabled(true);
					}
				}
			}

		// Focus and touch listeners are re-fetched on every bind so they carry this row's current
		// position rather than the one the recycled view last showed.
		holder.closeButton.setOnFocusChangeListener(listSelHelper.getDeleteButtonOnFocus(position));
		holder.closeButton.setOnTouchListener(listSelHelper.getOnTouchListener());

		holder.container.setOnFocusChangeListener(listSelHelper.getContainerOnFocus(position));
		holder.container.setOnTouchListener(listSelHelper.getOnTouchListener());
		// Applies the market status colours and icons together with the P&L direction worked out
		// above, including -1 when there is no P&L.
		selector.applyMarketStatusStyle(holder, position_.getMarketStatusSummary(), position_.getArrowDirection(), position_.getPriceDirection(), 0, pnlDirection, 1);

		 return view;
	}

	
}
