package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.drarano.drcu.R;

/**
 * Shows the log file that AppLog's slf4j messages go to (the file appender in assets/logback.xml).
 */
public class LogViewActivity extends AppCompatActivity {

	/**
	 * The caller's activity is both the context and the starter, so no FLAG_ACTIVITY_NEW_TASK is
	 * needed.
	 */
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, LogViewActivity.class));
	}

	/**
	 * assets/logback.xml writes ${DATA_DIR}/app.log, and logback-android sets DATA_DIR to getFilesDir().
	 */
	public static File getLogFile(Context context) {
		// This must match the path logback.xml writes; if only one side changes, the screen shows
		// the read error instead.
		return new File(context.getFilesDir(), "app.log");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_view);

		TextView text = findViewById(R.id.log_text);
		try {
			// The whole log is read at once as UTF-8 on the main thread.
			text.setText(Files.asCharSource(getLogFile(this), StandardCharsets.UTF_8).read());
		} catch (IOException e) {
			// No log written yet: the reason is shown instead.
			text.setText(e.toString());
		}
	}
}
