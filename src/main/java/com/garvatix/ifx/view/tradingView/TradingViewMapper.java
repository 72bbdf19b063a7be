/*
 * Converts API order and position DTOs into the ChartOrder and ChartPosition lists that
 * TradingView draws. Position conversion goes through one helper that copies the trade fields,
 * then adds the close-button flag from Controller and the knock-out level.
 */
package com.garvatix.ifx.view.tradingView;

import android.util.Pair;
import android.util.SparseArray;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.List;

public class TradingViewMapper {

    public static List<ChartOrder> mapOrders(final List<ApiStopLimitOrderDTO> apiOrders) {
        // The list is filled in an anonymous ArrayList subclass's instance initializer, keeping
        // input order; a null input list throws when iterated.
        return new ArrayList<ChartOrder>() {{
            for (ApiStopLimitOrderDTO order : apiOrders) {
                add(new ChartOrder(order));
            }
        }};
    }

    public static List<ChartPosition> mapPositions(final List<OpenPositionsAdapterDTO> apiPositions) {
        return new ArrayList<ChartPosition>() {{
            for (OpenPositionsAdapterDTO position : apiPositions) {
                add(createChartPosition(position));
            }
        }};
    }

    /**
     * A null half of the pair is skipped, giving zero, one or two positions.
     */
    public static List<ChartPosition> mapAmalgamatedPositions(final Pair<OpenPositionsAdapterAmalgamatedDTO, OpenPositionsAdapterAmalgamatedDTO> pair) {
        return new ArrayList<ChartPosition>() {{
            if (pair.first != null) {
                add(createChartPosition(pair.first));
            }
            if (pair.second != null) {
                add(createChartPosition(pair.second));
            }
        }};
    }

    public static List<ChartPosition> mapPosition(final ApiTradeOrderDTO position) {
        return new ArrayList<ChartPosition>() {{
            add(createChartPosition(position));
        }};
    }

    /**
     * keyAt walks the SparseArray in ascending key order, so positions come out sorted by key.
     */
    public static List<ChartPosition> mapAmalgamatedKOPositions(final SparseArray<OpenPositionsAdapterAmalgamatedDTO> amalgamated) {
        List<ChartPosition> positions = new ArrayList<>();
        for (int i = 0; i < amalgamated.size(); i++) {
            int key = amalgamated.keyAt(i);
            ChartPosition position = createChartPosition(amalgamated.get(key));
            positions.add(position);
        }
        return positions;
    }

    private static ChartPosition createChartPosition(ApiTradeOrderDTO position) {
        ChartPosition chartPosition = new ChartPosition(position);
        // Both added fields need the OpenPositionsAdapterDTO view of the position, so each
        // argument must be an instance of that type at runtime or the cast throws
        // ClassCastException.
        chartPosition.isCloseEnabled = Controller.getInstance().isCloseButtonVisibleForSimplifiedChart((OpenPositionsAdapterDTO) position);
        chartPosition.koLevel = ((OpenPositionsAdapterDTO) position).getKnockOutLevel();
        return chartPosition;
    }
}
