/*
 * Receives an array of NewsDTO objects, plus the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.NewsDTO;

public   interface NewsListListener extends BaseListener {

	public void updateNewsList(final NewsDTO[] news);
}
