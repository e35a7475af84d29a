/*
 * Shows single-button alert dialogs in the configured light or dark theme. The two shorter
 * overloads fill in a default title and, for the shortest, a listener that closes the dialog, then
 * hand off to the four-argument version.
 */
package com.peltetia.mexplorer.util;

import android.content.Context;
import android.view.View;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXDialog;

public class MXAlertUtils {

	public static void alertWithMessage(final Context context, CharSequence message) {
		// The default title comes from a string resource; the default listener dismisses the
		// dialog on either button.
		alertWithMessage(context, context.getResources().getString(R.string.str_msg_alert), message, new MXDialog.MXDialogListener() {
			
			@Override
			public void onDialogRightButtonClick(MXDialog dialog, View view) {
				
				dialog.dismiss();
				
			}
			
			@Override
			public void onDialogLeftButtonClick(MXDialog dialog, View view) {

				dialog.dismiss();
			}
			
			@Override
			public void onDialogDismiss() {
			}
			
			@Override
			public void onDialogCancel() {
			}
		});

	}

	public static void alertWithMessage(final Context context, CharSequence message, MXDialog.MXDialogListener listener) {
		alertWithMessage(context, context.getResources().getString(R.string.str_msg_alert), message, listener);

	}	
	
	public static void alertWithMessage(final Context context, CharSequence title, CharSequence message, MXDialog.MXDialogListener listener) {

		// create dialog
		int theme = R.style.MXTheme_Dark;
		// The dark theme is the fallback for any theme setting other than light.
		if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
			theme = R.style.MXTheme_Light;
		}
		MXAlertDialog alert = new MXAlertDialog(context, theme);
		alert.setMXListener(listener);
		alert.setTitle(title);
		alert.setMessage(message);
		// The one-button style means a single button acts on the listener.
		alert.setStyle(MXAlertDialog.MXAlertDialogStyle.MXAlertDialogStyleOneButton);
		alert.show();
	}
	
}
