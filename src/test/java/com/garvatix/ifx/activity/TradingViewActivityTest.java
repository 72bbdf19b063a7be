package com.garvatix.ifx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 2.7: the full-screen chart opens the extended chart page on the market and interval the
 * detail screen showed, and an interval chosen on the page is kept for that market.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingViewActivityTest {

    @Test
    public void opensOnTheCallersMarketAndKeepsTheIntervalChosenOnThePage() {
        Controller.getInstance().getApplication().getSessionSettings().setUsername("DM1");
        ApiMarketInformationDTO info = new ApiMarketInformationDTO();
        info.setMarketId(400616150);
        info.setName("EUR/USD");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TradingViewActivity.class)
                .putExtra("MarketName", "EUR/USD")
                .putExtra("MarketNumber", 400616150)
                .putExtra("com.garvatix.ifx.intent_extra.market_info", info)
                .putExtra("chart_interval", "60")
                .putExtra("com.garvatix.ifx.intent_extra.position_close_button_visible", true);

        TradingViewActivity activity = Robolectric.buildActivity(TradingViewActivity.class, intent).setup().get();

        String url = shadowOf((WebView) activity.findViewById(R.id.trading_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18765/tradingview/?mode=extended"));
        assertTrue(url, url.contains("user=DM1&interval=60&"));
        assertTrue(url, url.contains("market=400616150&"));
        assertTrue(url, url.contains("closebutton=true"));

        activity.onIntervalChanged("1D");
        ShadowLooper.idleMainLooper();
        assertEquals("1D", TradingViewChartHelper.INSTANCE.getExtendedSimpleInterval(400616150));
    }
}
