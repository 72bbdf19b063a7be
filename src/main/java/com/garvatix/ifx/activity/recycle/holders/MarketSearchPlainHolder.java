/*
 * Extends the plain market row for search results, where prices may stay hidden until the market
 * is subscribed. The constructor inflates both action sections and attaches click listeners to
 * them directly, so the layout must contain both stubs. After each market or price bind,
 * validateSubscriptionView shows the price sections for subscribed markets. For unsubscribed
 * markets where Common.isLSEMarket holds, it shows the action sections with a prompt, and it asks
 * the adapter to subscribe any other market.
 */
package com.garvatix.ifx.activity.recycle.holders;

import android.content.Context;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class MarketSearchPlainHolder extends MarketPlainHolderRestyled<MarketSearchAdapter> {
    public MarketSearchPlainHolder(View itemView, final MarketSearchAdapter adapter) {
        super(itemView, adapter);


        inflateActionSections();

        // validateSubscriptionView and onEmptyPriceAttach change the visibility of these sections
        // without null checks.
        PriceSectionSell = itemView.findViewById(R.id.priceSectionSell);
        PriceSectionBuy = itemView.findViewById(R.id.priceSectionBuy);

        ActionSectionSell.setOnClickListener(this);
        ActionSectionBuy.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        // A tap on an action section either prompts a prelogin session to log in or forces a price
        // subscription; other views go to the parent's sell, buy and trade handling.
        if(v == ActionSectionSell || v == ActionSectionBuy){
            if(Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin()){
                Context context = getContext();
                // The login prompt needs this activity type, so any other context gives no
                // feedback.
                if(context instanceof ThemeLanguageAwareActivity){
                    ActivityHelper.showLoginPrompt(((ThemeLanguageAwareActivity) context), R.string.login_prompt_prices);
                }

            }else {
                getAdapter().forceSubscription(getMarketId());
            }

        }else {
            super.onClick(v);
        }


    }

    public void validateSubscriptionView() {

        if (getAdapter().haveSubscription(getMarketId())) {

            // A subscribed market shows its prices and spread and hides both prompts.
            PriceSectionSell.setVisibility(View.VISIBLE);
            PriceSectionBuy.setVisibility(View.VISIBLE);
            ActionSectionSell.setVisibility(View.GONE);
            ActionSectionBuy.setVisibility(View.GONE);
            SpreadTextView.setVisibility(View.VISIBLE);
        } else {

            // Unsubscribed markets for which Common.isLSEMarket holds show the prompt instead of
            // prices; any other unsubscribed market is subscribed straight away.
            if (Common.isLSEMarket(getMarket())) {
                PriceSectionSell.setVisibility(View.GONE);
                PriceSectionBuy.setVisibility(View.GONE);

                ActionSectionSell.setVisibility(View.VISIBLE);
                ActionSectionBuy.setVisibility(View.VISIBLE);

                SpreadTextView.setVisibility(View.GONE);

                if (ActionLabelSell != null) {
                    // Both labels get the same text: the login prompt in a prelogin session,
                    // otherwise the expand prompt.
                    int resourceId = Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin() ? R.string.login_prompt_prices : R.string.expand_to_see_prices;

                    ActionLabelSell.setText(resourceId);
                }

                if (ActionLabelBuy != null) {
                    int resourceId = !Controller.getInstance().getApplication().getSessionSettings().isViaPrelogin() ? R.string.expand_to_see_prices : R.string.login_prompt_prices;

                    ActionLabelBuy.setText(resourceId);
                }

            } else {
                getAdapter().addSubscription(getMarketId());
            }


        }

    }

    @Override
    public void onMarketAttach(ApiMarketInformationDTO marketInformationDTO) {
        super.onMarketAttach(marketInformationDTO);
        validateSubscriptionView();
    }

    @Override
    public void onEmptyMarketAttach() {
        super.onEmptyMarketAttach();
        // An empty market also clears the price texts and hides the price sections.
        onEmptyPriceAttach();

    }

    @Override
    public void onPriceAttach(StreamingPriceDTO streamingPriceDTO) {
        super.onPriceAttach(streamingPriceDTO);

        if (streamingPriceDTO.getStatusSummary() != Common.MARKET_STATUS_PHONE_ONLY) {

            if (streamingPriceDTO.getStatusSummary() == Common.MARKET_STATUS_NORMAL) {
                getAdapter().haveSubscription(streamingPriceDTO.getMarketId());
            }
        }

        // Rechecked on each price so the row switches from prompt to prices once the adapter holds
        // the subscription.
        validateSubscriptionView();
        


        ChangeTextView.setText(Common.calculateChange(streamingPriceDTO, getMarket()));
        ChangePercentsTextView.setText(Common.calculatePercents(streamingPriceDTO, getMarket()));
    }

    @Override
    public void onEmptyPriceAttach() {
        super.onEmptyPriceAttach();

        // Resets the status icon to the undefined-status default, and the prices stay hidden until
        // a new price is attached.
        getMarketStatusIconView().setImageResource(getAdapter().getStatusSelector().getMarketStatusDefaultIconId(Common.MARKET_STATUS_UNDEFINE));

        PriceSectionSell.setVisibility(View.GONE);
        PriceSectionBuy.setVisibility(View.GONE);
    }
}
