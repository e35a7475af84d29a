/*
 * A dialog showing the loading layout. It sets the content view and picks up the root and main
 * views in the constructor rather than in onCreate.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;

import com.peltetia.mexplorer.R;

public class MXLoadingDialog extends MXDialog
{
	public MXLoadingDialog(Context context, int theme)
	{
		super(context, theme);
		initial();
	}

	void initial()
	{
		setContentView(R.layout.mx_loading_dialog_layout);

		_rootView = findViewById(R.id.rootView);
		_mainView = findViewById(R.id.mainView);
	}
}
