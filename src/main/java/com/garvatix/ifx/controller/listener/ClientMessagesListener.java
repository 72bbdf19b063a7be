package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;

/**
 * Receives client message lists and, separately, the response to a submitted message.
 */
public interface ClientMessagesListener extends BaseListener {

	/**
	 * receive client messages from repositories and send it to main activity for update view
	 * 
	 * @param clientMessageDtos
	 */
	public void updateClientMessages(final ClientMessageDTO[] clientMessageDtos);

	/**
	 * callback that receive submitted client message
	 * 
	 * @param response
	 */
	public void submitClientMessagesResponce(final ClientMessageSubmitResponseDTO response);

}
