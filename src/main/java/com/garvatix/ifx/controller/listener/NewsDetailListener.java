/*
 * Receives one NewsDetailDTO together with a caption string, plus BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.NewsDetailDTO;

public   interface NewsDetailListener extends BaseListener {
	
	public void updateNewsDetail(final NewsDetailDTO newsDetail, final String caption);
	
}
