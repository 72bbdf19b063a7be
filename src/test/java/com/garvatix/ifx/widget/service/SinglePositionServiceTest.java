/*
 * Tests how SinglePositionService.WidgetInfo.matches picks among open positions built from an
 * order's id, market and trading account. A non-amalgamated info is read from JSON and matches by
 * order id and account. An amalgamated info stores a key from KnockoutUtil and goes through a
 * toString/fromString round trip. It then matches another order on the same market and account,
 * but not an order on another market.
 */
package com.garvatix.ifx.widget.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.util.KnockoutUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Single position widget: which of the open positions is the one picked for a widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SinglePositionServiceTest {

    /**
     * Only order id, market id and trading account are set, so matches can rely on nothing else in
     * these tests.
     */
    private static OpenPositionsAdapterDTO position(int orderId, int marketId, int account) {
        ApiTradeOrderDTO order = new ApiTradeOrderDTO();
        order.setOrderId(orderId);
        order.setMarketId(marketId);
        order.setTradingAccountId(account);
        return new OpenPositionsAdapterDTO(order);
    }

    @Test
    public void pickOfSinglePositionMatchesItsOrderOfItsAccountOnly() {
        // positionId holds the order id itself, while account is given as a string and compared
        // with the numeric trading account 400.
        SinglePositionService.WidgetInfo info = SinglePositionService.WidgetInfo.fromString(
                "{\"widgetId\":7,\"amalgamated\":false,\"account\":\"400\",\"positionId\":1001}");

        assertTrue(info.matches(position(1001, 99, 400)));
        assertFalse(info.matches(position(1002, 99, 400)));
        // The same order id in another account fails, so the order id alone is not enough to
        // match.
        assertFalse(info.matches(position(1001, 99, 401)));
    }

    @Test
    public void pickOfAmalgamatedPositionMatchesEveryPositionWithItsKey() {
        SinglePositionService.WidgetInfo info = new SinglePositionService.WidgetInfo();
        info.setWidgetId(7);
        info.setAmalgamated(true);
        info.setAccount("400");
        info.setPositionId(KnockoutUtil.INSTANCE.widgetCreatePositionKey(position(1001, 99, 400)));

        // The round trip checks that toString writes a form that fromString reads back with the
        // amalgamated flag and key intact.
        info = SinglePositionService.WidgetInfo.fromString(info.toString());

        assertTrue(info.matches(position(1001, 99, 400)));
        assertTrue(info.matches(position(1002, 99, 400)));
        assertFalse(info.matches(position(1003, 98, 400)));
    }
}
