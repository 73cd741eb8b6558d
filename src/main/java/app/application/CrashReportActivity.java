/*
 * Shows a crash report built from the "stacktrace" extra plus device information. Cancel closes
 * the screen, and Send passes the report to an e-mail app. It extends plain Activity and builds
 * its whole layout in code.
 */
package app.application;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.locale.LocaleManager;

import lib.storage.ScreenUtils;

public class CrashReportActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		
		String stackTrace = getIntent().getStringExtra("stacktrace");
		
		TextView textView;
		textView = new TextView(this);
		// Scrolling movement lets a long trace scroll inside the text view, which fills all the
		// space above the buttons through its weight of 1.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		textView.setClickable(false);
		textView.setLongClickable(false);
		int pad = LocaleManager.dpToPx(this, 8);
		textView.setPadding(pad, pad, pad, pad);
		
		String engAppName = LocaleManager.getEnglishName();
		String appTitle = engAppName + " 2.3";
		// Only this block, without the apology text, becomes the e-mail body. A missing extra
		// shows up as the text null.
		String report = "[DeviceInfo]\n" +
					ScreenUtils.getDeviceInfo(this) + "\n" +
					"[StackTrace]\n" +
					stackTrace + "\n";
		
		String text = appTitle + " has been crashed, sorry. " +
					"You can help to fix this bug by sending the report below to " + engAppName + " developers. " +
					"The report will be sent by e-mail. Thank you in advance!\n\n" +
					report;
		
		textView.setText(text);
		layout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		
		LinearLayout tbl = new LinearLayout(this);
		tbl.setOrientation(LinearLayout.HORIZONTAL);
		tbl.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(tbl);
		
		// Both buttons share one params object with zero width and weight 1, so each gets an equal
		// half of the row.
		LinearLayout.LayoutParams lpCell1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		
		Button btn;
		btn = new Button(this);
		btn.setText("Cancel");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tbl.addView(btn, lpCell1);
		
		btn = new Button(this);
		btn.setText("Send");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the choice of handlers to e-mail apps.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				intent.putExtra(Intent.EXTRA_TEXT, report);
				intent.putExtra(Intent.EXTRA_SUBJECT, "[" + appTitle + "] Crash Report");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				// If no app can handle the intent, the failure is only printed and the activity
				// still finishes.
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
				finish();
			}
		});
		tbl.addView(btn, lpCell1);
	}
	
}
