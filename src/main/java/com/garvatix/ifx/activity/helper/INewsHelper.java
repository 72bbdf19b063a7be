package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;

/**
 * What a news list shows for its mode: the header text and the headline request to send.
 */
public interface INewsHelper {
    String getNewsHeader();

    ListNewsHeadlinesRequestDTO getNewsRequest();
}
