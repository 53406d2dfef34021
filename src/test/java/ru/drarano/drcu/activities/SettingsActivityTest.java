/*
 * Robolectric tests of the settings and about screens. Each one opens the screen through a
 * SettingsActivity launch method from a plain activity and starts it from the recorded intent.
 * Preferences are found in the fragment tagged TAG after the main looper idles. Clicks and change
 * listeners are checked against the JobScheduler's pending jobs, Prefs and the summaries shown.
 * The AndroidViewModelFactory static is cleared before each test so view models are built for the
 * current application.
 */
package ru.drarano.drcu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.common.io.Files;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.drarano.drcu.R;
import ru.drarano.drcu.d0.webui.WorkMode;
import ru.drarano.drcu.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * The scheduled job's minimum latency is the interval less 5 s, so 900 s gives 895 000 ms and
     * 600 s gives 595 000 ms.
     */
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    /**
     * A plain activity used only to launch from; its shadow records the intents the launch methods
     * start.
     */
    private final Activity home = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * ViewModelProviders keeps the first Application it was given in a static factory; each test
     * has a new one, so the factory is dropped before the test.
     */
    @org.junit.Before
    public void forgetTheApplicationOfEarlierTests() throws Exception {
        java.lang.reflect.Field instance = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the activity that the last launch asked for, as the system would. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next recorded intent off the queue, so each call consumes one launch and
        // checks its target class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Preference pref(Activity activity, String key) {
        // Idles first so that the fragment transaction adding the preference screen has run.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat shown = (PreferenceFragmentCompat) ((SettingsActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("TAG");
        return shown.findPreference(key);
    }

    @Test
    public void theBackgroundCheckSwitchSchedulesAndCancelsTheJob() {
        SettingsActivity.launch(home);
        SettingsActivity settings = started(home, SettingsActivity.class);
        Preference check = pref(settings, "pref_background_check");

        // The first click turns the check on and schedules a job at 900 s less 5 s; the second
        // turns it off and leaves no pending job.
        check.performClick();
        assertEquals(900_000 - 5_000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());
        check.performClick();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void theWorkModePickIsSavedAndShownAsTheSummary() {
        SettingsActivity.launch(home);
        SettingsActivity settings = started(home, SettingsActivity.class);
        Preference mode = pref(settings, "pref_anweb_mode");
        // With nothing picked yet, the summary shows the automatic mode.
        assertEquals(app.getString(R.string.ui_verion_auto), mode.getSummary());

        mode.performClick();
        ShadowActivity shadow = shadowOf(settings);
        // Peeked, not taken, so started() can still take it; the request is also kept to hand the
        // result back below.
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        AnwebModeSelectActivity select = started(settings, AnwebModeSelectActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = select.findViewById(R.id.recycler);
        // Three modes are listed and the first one starts checked.
        assertEquals(3, list.getChildCount());
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());

        // Picking the third row saves EXTERNAL at once, but the summary changes only after the
        // result is passed back through receiveResult.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkMode.EXTERNAL, Prefs.getAnwebMode(app));
        select.finish();
        ShadowActivity picked = shadowOf(select);
        shadow.receiveResult(request, picked.getResultCode(), picked.getResultIntent());
        assertEquals(app.getString(R.string.ui_version_external), mode.getSummary());
    }

    @Test
    public void aboutShowsTheVersionAndFiveQuickTapsOpenTheLog() throws Exception {
        SettingsActivity.launchAbout(home);
        SettingsActivity about = started(home, SettingsActivity.class);
        assertEquals(app.getString(R.string.about), about.getSupportActionBar().getTitle());
        Preference version = pref(about, "pref_version");
        assertEquals("1.50", version.getSummary());

        // Five quick taps on the version unlock the log entry used below.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        // The log file is written directly, so its exact text can be compared with what
        // LogViewActivity shows.
        Files.asCharSink(LogViewActivity.getLogFile(app), StandardCharsets.UTF_8).write("first line\nsecond line\n");
        pref(about, "pref_view_log").performClick();
        LogViewActivity log = started(about, LogViewActivity.class);
        assertEquals("first line\nsecond line\n", ((TextView) log.findViewById(R.id.log_text)).getText().toString());

        // The interval is in seconds; an empty or non-numeric one is refused and changes nothing.
        Preference interval = pref(about, "pref_interval");
        // 600 is accepted and reschedules the job at 595 000 ms; ten and an empty value are
        // refused and leave that latency as it was.
        assertTrue(interval.callChangeListener("600"));
        assertEquals(600_000 - 5_000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());
        assertFalse(interval.callChangeListener("ten"));
        assertFalse(interval.callChangeListener(""));
        assertEquals(600_000 - 5_000, jobs.getAllPendingJobs().get(0).getMinLatencyMillis());
        Preference remind = pref(about, "pref_remind_period");
        // An empty reminder period is refused and the summary still shows 1440.
        assertFalse(remind.callChangeListener(""));
        assertEquals(app.getString(R.string.summary_remind_period, 1440), remind.getSummary());
    }
}
