package com.garvatix.ifx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.view.AdvancedSLEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 3.5: tapping one of several limits of a position opens the limit editor with all of the
 * position's limits; the update can be sent once a price has streamed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyStopOrLimitOrderActivityTest {

    private static ApiStopLimitOrderDTO order(int id, double trigger) {
        ApiStopLimitOrderDTO order = new ApiStopLimitOrderDTO();
        order.setOrderId(id);
        order.setTriggerPrice(trigger);
        order.setQuantity(1000);
        order.setDirection("sell");
        order.setApplicability("GTC");
        return order;
    }

    @Test
    public void tappedLimitOpensTheLimitsOfThePosition() {
        ApiMarketInformationDTO info = new ApiMarketInformationDTO();
        info.setMarketId(400616150);
        info.setName("EUR/USD");
        info.setPriceDecimalPlaces("4");
        info.setQuantityConversionFactor(1.0);
        info.setTrailingStopConversionFactor(1.0);
        info.setBetPer(1.0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyStopOrLimitOrderActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.market_info", info)
                .putExtra("com.garvatix.ifx.intent_extra.position_id", 7001)
                .putExtra("com.garvatix.ifx.intent_extra.order_id", 7003);
        ModifyStopOrLimitOrderActivity activity =
                Robolectric.buildActivity(ModifyStopOrLimitOrderActivity.class, intent).setup().get();

        ApiTradeOrderDTO position = new ApiTradeOrderDTO();
        position.setOrderId(7001);
        position.setMarketId(400616150);
        position.setDirection("buy");
        position.setQuantity(2000);
        position.setPrice("1.1000");
        ApiIfDoneDTO first = new ApiIfDoneDTO();
        first.setStop(order(7002, 1.0900));
        first.setLimit(order(7003, 1.1200));
        ApiIfDoneDTO second = new ApiIfDoneDTO();
        second.setLimit(order(7004, 1.1300));
        position.setIfDone(new ApiIfDoneDTO[]{first, second});
        activity.updateOpenPosition(position);

        AdvancedSLEditor limits = activity.findViewById(R.id.advanced_limit_section);
        assertEquals(View.VISIBLE, limits.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.advanced_stop_section).getVisibility());
        assertEquals(2, limits.getItemCount());
        View update = activity.findViewById(R.id.update_orders_button);
        assertFalse(update.isEnabled());

        StreamingPriceDTO price = new StreamingPriceDTO();
        price.setMarketId(400616150);
        price.setBid(1.1000);
        price.setOffer(1.1002);
        activity.marketUpdated(price);
        assertTrue(update.isEnabled());
    }
}
