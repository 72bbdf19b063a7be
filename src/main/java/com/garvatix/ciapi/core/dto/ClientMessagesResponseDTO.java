package com.garvatix.ciapi.core.dto;

/**
 * The accessors are named ClientMessages, but the field is ClientCommunicationMessages. The array
 * is stored and returned as the same reference.
 */
public class ClientMessagesResponseDTO {

    /// <summary>DTO property</summary>
    private ClientMessageDTO[] ClientCommunicationMessages;

    /**
     * @return the ClientMessages
     */
    public ClientMessageDTO[] getClientMessages() {
        return ClientCommunicationMessages;
    }

    /**
     * @param ClientCommunicationMessages the ClientMessages to set
     */
    public void setClientMessages(ClientMessageDTO[] ClientCommunicationMessages) {
        this.ClientCommunicationMessages = ClientCommunicationMessages;
    }
}
