/*
 * A single no-argument notification, plus the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

public interface VersionInformationListener extends BaseListener {

	 public void versionInformationWasLoaded();
}
