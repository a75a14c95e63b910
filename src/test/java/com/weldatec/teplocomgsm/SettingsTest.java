/*
 * Robolectric tests for the Settings control screen: the boiler button chooses its label and
 * command from the UPR value in StorageManager; the send button builds one PROG command from the
 * two temperature fields and three checkboxes; the balance button sends the stored query; missing
 * data gives toasts; and entered values survive leaving. The SIM number and balance query come
 * from GlobalSettings, and sent texts are read back from the SmsManager shadow.
 */
package com.weldatec.teplocomgsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Writes the SIM number and balance query to GlobalSettings; an empty string counts as not
     * set.
     */
    private static void storePhone(String sim, String balanceQuery) {
        GlobalSettings gs = new GlobalSettings(RuntimeEnvironment.getApplication());
        gs.strSIMCard_Number = sim;
        gs.strBalanceQuery = balanceQuery;
        gs.saveData();
    }

    /**
     * UPR must be saved before the screen opens, since the boiler button label is chosen from it
     * at creation.
     */
    private static Settings openWithUpr(String upr) {
        StorageManager sm = new StorageManager(RuntimeEnvironment.getApplication());
        sm.setUPR(upr);
        sm.saveData();
        return Robolectric.setupActivity(Settings.class);
    }

    @Test
    public void boilerButtonSendsOppositeOfStoredUpr() {
        storePhone("+79001234567", "");

        // The button offers the opposite of the stored state: UPR "0" gives the label "Вкл. котёл"
        // and a click sends "PROG:UPR=1".
        Settings screen = openWithUpr("0");
        assertEquals("Вкл. котёл", screen.btnNagr.getText().toString());
        screen.btnNagr.performClick();
        assertEquals("+79001234567", lastSms().getDestinationAddress());
        assertEquals("PROG:UPR=1", lastSms().getText());

        // A second screen is opened so that the label is read again from the new UPR value "1".
        screen = openWithUpr("1");
        assertEquals("Выкл. котёл", screen.btnNagr.getText().toString());
        screen.btnNagr.performClick();
        assertEquals("PROG:UPR=0", lastSms().getText());
    }

    @Test
    public void sendSettingsBuildsCommandAndFillsEmptyTemperature() {
        storePhone("+79001234567", "");
        Settings screen = Robolectric.setupActivity(Settings.class);
        screen.tvT1_Value.setText("21");
        // An empty field is not rejected; the send step puts "0" in its place.
        screen.tvT2_Value.setText("");
        screen.cbxNetwork.setChecked(true);
        screen.cbxCensor.setChecked(false);
        screen.cbxCall.setChecked(true);

        screen.btnSettings.performClick();

        // Worked example: T1 "21" gives TO=21, empty T2 gives TK=0, and the checkboxes true,
        // false, true give U220=1, VHOD=0, CALL=1, in that fixed order; the T2 field itself is
        // rewritten to "0".
        assertEquals("PROG:TO=21;TK=0;U220=1;VHOD=0;CALL=1", lastSms().getText());
        assertEquals("0", screen.tvT2_Value.getText().toString());
    }

    @Test
    public void balanceButtonSendsQuery() {
        storePhone("+79001234567", "#100#");
        Settings screen = Robolectric.setupActivity(Settings.class);

        screen.btnBalance.performClick();

        assertEquals("+79001234567", lastSms().getDestinationAddress());
        // The message is "BALANS:" followed by the stored query, sent to the SIM number.
        assertEquals("BALANS:#100#", lastSms().getText());
    }

    @Test
    public void missingNumberOrQuerySendsNothing() {
        // Clearing first lets the final assertNull show that no click sent anything.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Settings screen = Robolectric.setupActivity(Settings.class);
        // The send, boiler and balance buttons all check the SIM number first and show the same
        // toast.
        screen.btnSettings.performClick();
        assertEquals("Не найден SMS номер. Настройте программу.", ShadowToast.getTextOfLatestToast());
        screen.btnNagr.performClick();
        assertEquals("Не найден SMS номер. Настройте программу.", ShadowToast.getTextOfLatestToast());
        screen.btnBalance.performClick();
        assertEquals("Не найден SMS номер. Настройте программу.", ShadowToast.getTextOfLatestToast());

        // The number is stored after the screen opened, and the next balance click sees it, so the
        // click reads GlobalSettings at that moment; the empty query then gives its own toast.
        storePhone("+79001234567", "");
        screen.btnBalance.performClick();
        assertEquals("Строка баланса не задана. Настройте программу.", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void screenValuesSurviveLeavingAndStoredBalanceIsShown() {
        StorageManager sm = new StorageManager(RuntimeEnvironment.getApplication());
        // The balance text is kept in StorageManager, not GlobalSettings, and the screen shows it
        // unchanged.
        sm.setBalance("Баланс: 120 р.");
        sm.saveData();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings screen = controller.get();
        screen.tvT1_Value.setText("22");
        screen.tvT2_Value.setText("");
        screen.cbxNetwork.setChecked(true);
        screen.cbxCensor.setChecked(true);
        screen.cbxCall.setChecked(false);
        controller.pause().stop().destroy();

        screen = Robolectric.setupActivity(Settings.class);

        assertEquals("22", screen.tvT1_Value.getText().toString());
        assertEquals("0", screen.tvT2_Value.getText().toString());
        assertTrue(screen.cbxNetwork.isChecked());
        assertTrue(screen.cbxCensor.isChecked());
        assertFalse(screen.cbxCall.isChecked());
        assertEquals("Баланс: 120 р.", screen.tvBalance.getText().toString());
    }
}
