/*
 * Package-private class with no fields, holding only a no-argument constructor.
 */
package com.garvatix.ciapi.core.dto;

class ErrorCode {
	public ErrorCode() {
	}
}
