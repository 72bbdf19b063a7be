/*
 * Shows one market row in a chart layout by pairing the base chart holder with an inner
 * MarketPlainHolderRestyled built over the same item view. Each attach callback runs the base
 * handler first and then forwards to the inner holder. The view getters hand out the inner
 * holder's widgets, and clicks are screened here before they are passed on.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.view.View;

import com.dralevan.investforex.R;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.adapter.IMarketViewHolder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.IImageView;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IView;

import java.util.List;

public class MarketChartsHolderRestyled extends
		BaseMarketChartViewHolder<ApiMarketInformationDTO, MarketAdapter>
		implements View.OnClickListener, IMarketViewHolder {
	
    public static final String TAG = "MarketChartsHolderRestyled";

	private MarketPlainHolderRestyled marketHolder;

	public MarketChartsHolderRestyled(View itemView, MarketAdapter adapter) {
		super(itemView, adapter);
		// The inner holder gets the same itemView and adapter, so its view lookups find widgets
		// inside this row.
		this.marketHolder = new MarketPlainHolderRestyled(itemView, adapter);
		Progress = itemView.findViewById(R.id.indicator);
		Progress.setClickable(true);
	}

	@Override
	public void onMarketAttach(ApiMarketInformationDTO data) {
		super.onMarketAttach(data);
		marketHolder.onMarketAttach(data);
		// The inner holder receives the data that super stored, read back through getAttachedData,
		// so both holders work from the same object.
		marketHolder.setData(getAttachedData());
		setMarket(data);
	}

	@Override
	public void onEmptyMarketAttach() {
		super.onEmptyMarketAttach();
		marketHolder.onEmptyMarketAttach();
		// Clearing the market also clears the price state in both holders, through this class's
		// own onEmptyPriceAttach.
		onEmptyPriceAttach();
	}

	@Override
	public void onPriceAttach(StreamingPriceDTO price) {
		super.onPriceAttach(price);
		marketHolder.onPriceAttach(price);
		marketHolder.forceSetPrice(price);
	}

	@Override
	public void onEmptyPriceAttach() {
		super.onEmptyPriceAttach();
		marketHolder.onEmptyPriceAttach();
	}

	@Override
	public void onClick(View v) {
		StreamingPriceDTO price = getPrice();
		Context context = v.getContext();
		// With no price there is no status to route on, so the click is ignored.
		if (context == null || price == null) {
			return;
		}
		// Phone-only markets start customer-service dialing whichever view was tapped. Otherwise
		// the inner holder handles the click, but only when the adapter has a spread-button
		// listener.
		if (Common.MARKET_STATUS_PHONE_ONLY == price.getStatusSummary()) {
			ActivityHelper.requestCustomerServiceDialing(context);
		} else {
			if (getAdapter().getOnSpreadButtonClickListener() != null) {
				marketHolder.onClick(v);
			}
		}
	}

	@Override
	public IImageView getMarketStatusIconView() {
		return marketHolder.getMarketStatusIconView();
	}

	@Override
	public ITextView getMarketNameView() {
		return marketHolder.getMarketNameView();
	}

	@Override
	public ITextView getPriceView() {
		return marketHolder.getPriceView();
	}

	@Override
	public ITextView getAdditionalPriceView() {
		// Reads the inner holder's Buy field directly instead of using a getter.
		return marketHolder.Buy;
	}

	@Override
	public List<IView> getActiveElements() {
		return null;
	}
}
