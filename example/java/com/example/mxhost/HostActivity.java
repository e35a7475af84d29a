/*
 * Builds the host's single screen in code: a vertical LinearLayout holding a button, a text field,
 * a check box, a 40-item list and a short web view, which becomes the content view last. The views
 * are kept in public fields.
 */
package com.example.mxhost;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The example host's one screen, with a few ordinary views for the library to record.
 */
public class HostActivity extends Activity {

	public Button button;
	public EditText textField;
	public CheckBox checkBox;
	public ListView listView;
	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		button = new Button(this);
		button.setText("Say hello");
		// The lambda reads textField, which is assigned below; this works because no click can
		// arrive before onCreate returns. The text goes in through setText, which
		// MXTextViewAutomator does not record as user entry.
		button.setOnClickListener(v -> textField.setText("Hello"));
		root.addView(button);

		textField = new EditText(this);
		textField.setHint("Your name");
		root.addView(textField);

		checkBox = new CheckBox(this);
		checkBox.setText("Remember me");
		root.addView(checkBox);

		listView = new ListView(this);
		String[] items = new String[40];
		for (int i = 0; i < items.length; i++) {
			items[i] = "Item " + (i + 1);
		}
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
		// With a height of 0 and a weight of 1, the list takes whatever height the other views
		// leave.
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		webView = new WebView(this);
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
		webView.loadData("<html><body><button id='b'>Web button</button></body></html>", "text/html", "utf-8");

		setContentView(root);
	}
}
