package com.garvatix.ciapi.core.dto;

/**
 * Response to submitting a client message. Success starts false, and ClientCommunicationId starts
 * at -1 and stays -1 unless a value is set.
 */
public class ClientMessageSubmitResponseDTO {

    /// <summary>DTO property</summary>
    private boolean Success;
    /// <summary>DTO property</summary>
    private int ClientCommunicationId = -1;

    /**
     * @return the Success
     */
    public boolean getSuccess() {
        return Success;
    }

    /**
     * @param Success the Success to set
     */
    public void setSuccess(boolean Success) {
        this.Success = Success;
    }

    /**
     * @return the ClientCommunicationId
     */
    public int getClientCommunicationId() {
        return ClientCommunicationId;
    }

    /**
     * @param ClientCommunicationId the ClientCommunicationId to set
     */
    public void setClientCommunicationId(int ClientCommunicationId) {
        this.ClientCommunicationId = ClientCommunicationId;
    }
}
