/*
 * Robolectric tests that seed StorageManager or GlobalSettings, launch MainActivity and check the
 * texts and icon it shows and the activities it starts. Each test saves its data before
 * setupActivity, because the screen reads storage while it is being created. Robolectric gives
 * each test a fresh application, so a test that saves nothing sees no stored data.
 */
package com.weldatec.teplocomgsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsStoredReadings() {
        // The readings go through StorageManager and must be saved with saveData; values set on
        // the object alone would not reach the screen.
        StorageManager sm = new StorageManager(RuntimeEnvironment.getApplication());
        sm.setT1_Value("21");
        sm.setT1_Time("2026-12-01 10:00");
        sm.setT2_Value("5");
        // The raw device codes are stored here, and the screen turns them into texts: "AVARIA" is
        // shown as "Тревога" and "OK" as "Норма".
        sm.setVHOD_Value("AVARIA");
        sm.setU220_Value("OK");
        sm.setACB("0");
        sm.saveData();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("21", activity.tvT1_Value.getText().toString());
        assertEquals("2026-12-01 10:00", activity.tvT1_Time.getText().toString());
        assertEquals("5", activity.tvT2_Value.getText().toString());
        assertEquals("Тревога", activity.tvVHOD_Value.getText().toString());
        assertEquals("Норма", activity.tvU220_Value.getText().toString());
        assertEquals(View.VISIBLE, activity.ivACB.getVisibility());
    }

    @Test
    public void readingRulesOtherValues() {
        StorageManager sm = new StorageManager(RuntimeEnvironment.getApplication());
        sm.setVHOD_Value("NORMA");
        // Lowercase "ok" is shown as "Отсутствует", so only the exact "OK" counts as the normal
        // mains state.
        sm.setU220_Value("ok");
        sm.setACB("1");
        sm.saveData();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Норма", activity.tvVHOD_Value.getText().toString());
        assertEquals("Отсутствует", activity.tvU220_Value.getText().toString());
        assertEquals(View.INVISIBLE, activity.ivACB.getVisibility());
    }

    @Test
    public void noDataFileShowsToast() {
        // Nothing is stored in this test, so loading fails and the screen shows a toast instead of
        // readings.
        Robolectric.setupActivity(MainActivity.class);

        assertEquals("Ошибка при загрузке данных. Настройте программу.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callDialsStoredNumber() {
        GlobalSettings gs = new GlobalSettings(RuntimeEnvironment.getApplication());
        // The dial number comes from GlobalSettings, not from the readings in StorageManager.
        gs.strSIMCard_Number = "+79001234567";
        gs.saveData();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.btnCall.performClick();

        // The intent is ACTION_DIAL, which only opens the dialer; its data is "tel:" followed by
        // the stored number exactly as saved.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79001234567", dial.getDataString());
    }

    @Test
    public void settingsButtonOpensDeviceControl() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.btnSettings.performClick();

        // The on-screen settings button opens the device control screen (Settings), not the
        // program settings.
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensPhoneSettingsForResult() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // RoboMenu lets the test inflate the options menu and look up items by id without a real
        // action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));

        assertEquals("Настройки программы", menu.findItem(R.id.action_settings).getTitle());
        // ProgrammSettings is started for a result, so its result is returned to MainActivity.
        assertEquals(ProgrammSettings.class.getName(), shadowOf(activity)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
