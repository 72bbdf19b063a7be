/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvatix.ciapi.core.dto;

public class ApiKnockoutDTO_$$ExternalSynthetic0 {
}
