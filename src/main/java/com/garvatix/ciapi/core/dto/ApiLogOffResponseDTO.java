/*
 * Holds one private boolean for a log-off result, defaulting to false.
 */
package com.garvatix.ciapi.core.dto;

public class ApiLogOffResponseDTO {
    private boolean LoggedOut;
}
