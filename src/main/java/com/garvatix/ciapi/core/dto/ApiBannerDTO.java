package com.garvatix.ciapi.core.dto;

/**
 * One dashboard banner. Banners without a MobileLink are not shown; Order sorts the rest.
 */
public class ApiBannerDTO {

	private int Id;
	private String Text;
	private String MobileLink;
	private int Order;

	public int getId() {
		return Id;
	}

	public String getText() {
		return Text;
	}

	public String getMobileLink() {
		return MobileLink;
	}

	public int getOrder() {
		return Order;
	}
}
