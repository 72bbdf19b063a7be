package com.garvatix.ifx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4.2 in the market detail view: the alert tab lets an alert be placed only once a price has
 * streamed in and the level entered differs from the chosen side's price.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceAlertDealTicketFragmentTest {

    @Test
    public void alertNeedsAPriceAndALevelAwayFromIt() {
        ApiMarketInformationDTO info = new ApiMarketInformationDTO();
        info.setMarketId(400616150);
        info.setName("EUR/USD");
        info.setPriceDecimalPlaces("4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailedViewActivity.class)
                .putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", 400616150);
        DetailedViewActivity activity = Robolectric.buildActivity(DetailedViewActivity.class, intent).setup().get();
        activity.updateMarketInformation(new ApiMarketInformationDTO[]{info});
        activity.updateWatchlists(new ApiClientAccountWatchlistDTO[0]);
        ShadowLooper.idleMainLooper();

        PriceAlertDealTicketFragment alert = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PriceAlertDealTicketFragment) {
                alert = (PriceAlertDealTicketFragment) fragment;
            }
        }
        assertNotNull(alert);
        View form = alert.getView();
        View place = form.findViewById(R.id.placeAlertButton);
        EditText level = form.findViewById(R.id.priceEditText);

        level.setText("1.1050");
        assertFalse("no price yet", place.isEnabled());

        StreamingPriceDTO price = new StreamingPriceDTO();
        price.setMarketId(400616150);
        price.setBid(1.1000);
        price.setOffer(1.1002);
        alert.marketUpdated(price);
        assertTrue(place.isEnabled());
        assertEquals("Higher than", ((TextView) form.findViewById(R.id.alertPriceRelationTextView)).getText().toString());

        level.setText("1.1002");
        assertFalse("level equals the buy price", place.isEnabled());
    }
}
