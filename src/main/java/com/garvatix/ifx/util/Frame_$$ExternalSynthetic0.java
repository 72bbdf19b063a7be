/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvatix.ifx.util;

public class Frame_$$ExternalSynthetic0 {
}
