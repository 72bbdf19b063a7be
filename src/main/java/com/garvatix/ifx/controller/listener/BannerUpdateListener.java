/*
 * Callback taking an ArrayList of ApiBannerDTO objects, on top of the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiBannerDTO;

import java.util.ArrayList;

public interface BannerUpdateListener extends BaseListener {
	
	public void updateBanners(final ArrayList<ApiBannerDTO> banners);
}
