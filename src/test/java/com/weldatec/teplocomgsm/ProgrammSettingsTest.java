/*
 * Robolectric tests for the ProgrammSettings screen: entered values are saved when the screen is
 * left and come back on reopening, with some values rewritten; its four buttons send PROG commands
 * by SMS to the stored SIM number; and empty fields give toasts instead of sending. Sent messages
 * are read back from Robolectric's shadow of the default SmsManager.
 */
package com.weldatec.teplocomgsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgrammSettingsTest {

    /**
     * Returns the most recent message the shadow recorded, or null when none has been sent since
     * the last clear.
     */
    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Types the four values, runs the screen through pause, stop and destroy so that its
     * save-on-leave code runs, then opens a new instance that can only show what was stored.
     */
    private static ProgrammSettings editAndLeave(String sim, String balance, String tel1, String tel2) {
        ActivityController<ProgrammSettings> controller = Robolectric.buildActivity(ProgrammSettings.class).setup();
        ProgrammSettings screen = controller.get();
        screen.tvSMS.setText(sim);
        screen.tvBalance.setText(balance);
        screen.tvTel1.setText(tel1);
        screen.tvTel2.setText(tel2);
        controller.pause().stop().destroy();
        return Robolectric.setupActivity(ProgrammSettings.class);
    }

    @Test
    public void valuesSurviveReopeningWithRewriting() {
        // Only some values are rewritten: the SIM number "89001234567" comes back as
        // "+79001234567" and the query "*100*1#" as "#100#1#", while the second phone
        // "89007778899" is kept as typed.
        ProgrammSettings screen = editAndLeave("89001234567", "*100*1#", "+79005556677", "89007778899");

        assertEquals("+79001234567", screen.tvSMS.getText().toString());
        assertEquals("#100#1#", screen.tvBalance.getText().toString());
        assertEquals("+79005556677", screen.tvTel1.getText().toString());
        assertEquals("89007778899", screen.tvTel2.getText().toString());
    }

    @Test
    public void otherNumbersAndQueriesStayAsTyped() {
        // A SIM number that already starts with "+" and the query "#102*" come back unchanged.
        ProgrammSettings screen = editAndLeave("+79001234567", "#102*", "", "");

        assertEquals("+79001234567", screen.tvSMS.getText().toString());
        assertEquals("#102*", screen.tvBalance.getText().toString());
    }

    @Test
    public void buttonsProgramExtraPhonesBySms() {
        ProgrammSettings screen = Robolectric.setupActivity(ProgrammSettings.class);
        screen.tvSMS.setText("+79001234567");
        screen.tvTel1.setText("+79005556677");
        screen.tvTel2.setText("+79007778899");

        // Each button sends to the SIM number field: register first sends "PROG:N2=" plus that
        // phone, register second "PROG:N3=" plus that phone, and each remove button sends its slot
        // set to "0".
        screen.btnRegisterTel1.performClick();
        assertEquals("+79001234567", lastSms().getDestinationAddress());
        assertEquals("PROG:N2=+79005556677", lastSms().getText());
        screen.btnRegisterTel2.performClick();
        assertEquals("PROG:N3=+79007778899", lastSms().getText());
        screen.btnRemoveTel1.performClick();
        assertEquals("PROG:N2=0", lastSms().getText());
        screen.btnRemoveTel2.performClick();
        assertEquals("PROG:N3=0", lastSms().getText());
    }

    @Test
    public void emptyFieldsSendNothing() {
        // Clearing first means the final assertNull proves that none of the three clicks sent a
        // message.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ProgrammSettings screen = Robolectric.setupActivity(ProgrammSettings.class);

        // The SIM number is checked before anything else, so a remove button fails when it is
        // empty.
        screen.btnRemoveTel1.performClick();
        assertEquals("Не найден SMS номер. Настройте программу.", ShadowToast.getTextOfLatestToast());
        screen.tvSMS.setText("+79001234567");
        // With a SIM number present, each register button checks its own phone field and shows its
        // own toast.
        screen.btnRegisterTel1.performClick();
        assertEquals("Введите номер первого телефона.", ShadowToast.getTextOfLatestToast());
        screen.btnRegisterTel2.performClick();
        assertEquals("Введите номер второго телефона.", ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }
}
