package com.garvatix.ifx.gcm;

/**
 * Reply of the push registration backend to a register or unregister call.
 */
public class GCMResponseDTO {
	private boolean Success;

	public boolean isSuccess() {
		return Success;
	}
}
