package app.activity;

import android.content.Intent;
import android.os.Bundle;

import app.application.ActivityTracker;

/**
 * Restarts the app: finishes every open screen through the ActivityTracker, then starts
 * MainActivity again.
 */
public class RestartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The other screens close first. The new MainActivity then starts, and this screen
		// finishes itself.
		ActivityTracker.getInstance().finishAllActivities(this);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
