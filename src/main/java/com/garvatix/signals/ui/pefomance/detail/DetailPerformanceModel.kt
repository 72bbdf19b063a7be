/*
 * Declares an empty class with no properties or methods.
 */
package com.garvatix.signals.ui.pefomance.detail

class DetailPerformanceModel
