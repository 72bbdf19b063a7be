package com.garvatix.ifx.activity.helper;

import com.garvatix.ifx.view.InfoOverlayData;

import java.util.List;

/**
 * Supplies the help regions shown by the info overlay.
 */
public interface IInfoOverlayDataProvider {
    List<InfoOverlayData> getInfoOverlayData();
}
