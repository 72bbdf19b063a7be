/*
 * Wraps an array of ApiBannerDTO, null until setBanners assigns one.
 */
package com.garvatix.ciapi.core.dto;

public class BannersResponseDTO {
	private ApiBannerDTO[] Banners;

	public ApiBannerDTO[] getBanners() {
		return Banners;
	}

	public void setBanners(ApiBannerDTO[] banners) {
		this.Banners = banners;
	}

}
