/*
 * Declares an empty class with no fields or behavior.
 */
package com.garvatix.signals.ui.info

class SignalsHelpInfoModel
