package com.garvatix.ifx.activity.recycle;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Amalgamated positions list: one row per market, and the arrow of a row opens the row's
 * single positions under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PositionsAdapterNewTest {

    private static ApiTradeOrderDTO position(int orderId, int marketId) {
        ApiTradeOrderDTO order = new ApiTradeOrderDTO();
        order.setOrderId(orderId);
        order.setMarketId(marketId);
        order.setDirection("buy");
        return order;
    }

    @Test
    public void arrowOfAmalgamatedRowShowsItsPositions() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.ally);
        PositionsAdapterNew adapter = new PositionsAdapterNew(context, new int[0], false, true);
        adapter.updateOpenPositions(new ApiTradeOrderDTO[]{position(1, 99), position(2, 99), position(3, 98)});
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals(2, adapter.getItemCount());

        AmalgamedPositionsPlainHolder row = (AmalgamedPositionsPlainHolder) list.findViewHolderForAdapterPosition(0);
        row.ExpandArrow.performClick();

        assertEquals(4, adapter.getItemCount());
        assertEquals(99, adapter.getItem(0).getMarketId());
        assertEquals(1, adapter.getItem(1).getOrderId());
        assertEquals(2, adapter.getItem(2).getOrderId());
        assertEquals(98, adapter.getItem(3).getMarketId());
    }
}
