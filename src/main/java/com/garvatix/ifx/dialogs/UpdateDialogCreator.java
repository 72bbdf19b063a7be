/*
 * Picks the upgrade prompt from the controller's update info. When a check is requested, the
 * update is not installed and the activity is present, it returns the blocking dialog if the app
 * cannot operate and the regular one if it can; otherwise it returns null.
 */
package com.garvatix.ifx.dialogs;

import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

public class UpdateDialogCreator {
	
	/**
	 * Both dialog types share this tag, the base class's simple name.
	 */
	public final static String DIALOG_TAG = BaseUpgradeDialog.class.getSimpleName();

	public static BaseUpgradeDialog createDialog(ThemeLanguageAwareActivity activity) {
		CommonController.UpdateInfo updateInfo = Controller.getInstance().getUpdateInfo();
		if (updateInfo.isCheckUpdate() && !updateInfo.isUpdated() && activity != null) {
			if (!updateInfo.isUpdated() && !updateInfo.canOperate()) {
				return new BlockingUpgradeDialog();
			} else if (!updateInfo.isUpdated() && updateInfo.canOperate()) {
				return new UpgradeDialog();
			}
		}
		return null;
	}
}
