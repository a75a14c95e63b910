/*
 * Robolectric tests that feed SMS_RECEIVED broadcasts, built from hand-made SMS-DELIVER PDUs, into
 * the app while a ServiceCommunicator exists, then check what ends up in StorageManager, which
 * toasts appear and what open screens show. Before each test the device SIM number is saved and
 * the service is created. receive sends one broadcast and runs the main looper, and
 * deliverServiceIntents passes the screens' startService intents to the service by calling
 * onStartCommand, because Robolectric only records those starts. Incoming replies are parsed only
 * when the sender matches the stored number.
 */
package com.weldatec.teplocomgsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsReceivingTest {

    private Application app;
    private ServiceCommunicator service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        GlobalSettings gs = new GlobalSettings(app);
        gs.strSIMCard_Number = "+79001234567";
        gs.saveData();
        // Only create runs here; the service gets start commands later, through
        // deliverServiceIntents.
        service = Robolectric.buildService(ServiceCommunicator.class).create().get();
    }

    /** An SMS-DELIVER PDU with no SMSC, the text in UCS2. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Worked example for "+79001234567": digits "79001234567" (11 digits), padded to
        // "79001234567F", then written as bytes 0x97, 0x00, 0x21, 0x43, 0x65, 0xF7.
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length is the count of digits, not of bytes.
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // An odd digit count gets a trailing F, so every pair of digits fills a whole byte.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length byte is the byte count of the UTF-16BE body, two per character, so "TO=30"
        // gives 10.
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** One broadcast, as Android sends the parts of a multipart SMS. */
    private void receive(String from, String... parts) {
        // Every part gets its own PDU from the same sender, all in one broadcast.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = deliverPdu(from, parts[i]);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        app.sendBroadcast(sms);
        // Idling the main looper runs the receiver and any work it posts before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service every intent that the screens passed to startService, as Android would. */
    private void deliverServiceIntents() {
        Intent intent;
        // Drains every queued start, so screens started or paused earlier are all passed on in
        // order.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 1);
    }

    /**
     * A new StorageManager is loaded each time, so it shows what was saved, not state held in
     * memory.
     */
    private StorageManager stored() {
        StorageManager sm = new StorageManager(app);
        sm.loadData();
        return sm;
    }

    @Test
    public void readingsFromDeviceAreStoredWithOneTime() {
        // The codes are stored already converted: "OK" as "Норма" and "AVARIA" as "Тревога"; AKB
        // goes to the ACB value, and every reading gets the same non-empty time.
        receive("+79001234567", "TO=21;TK=5;U220=OK;VHOD=AVARIA;AKB=0;UPR=1");

        StorageManager sm = stored();
        assertEquals("21", sm.getT1_Value());
        assertEquals("5", sm.getT2_Value());
        assertEquals("Норма", sm.getU220_Value());
        assertEquals("Тревога", sm.getVHOD_Value());
        assertEquals("0", sm.getACB());
        assertEquals("1", sm.getUPR());
        assertNotEquals("", sm.getT1_Time());
        assertEquals(sm.getT1_Time(), sm.getT2_Time());
        assertEquals(sm.getT1_Time(), sm.getU220_Time());
        assertEquals(sm.getT1_Time(), sm.getVHOD_Time());
    }

    @Test
    public void onlyTheDeviceNumberIsParsedBySuffix() {
        // A sender other than the stored number is ignored, so T1 stays empty.
        receive("+79009999999", "TO=30");
        assertEquals("", stored().getT1_Value());

        GlobalSettings gs = new GlobalSettings(app);
        // A stored number without the prefix still matches "+79001234567", because the sender is
        // compared by its ending.
        gs.strSIMCard_Number = "9001234567";
        gs.saveData();
        receive("+79001234567", "TO=30");
        assertEquals("30", stored().getT1_Value());
    }

    @Test
    public void otherRepliesGiveToastsOrBalance() {
        // N2 and N3 replies only give toasts; "N3=X" is reported as a removal, and neither changes
        // the stored balance.
        receive("+79001234567", "N2=+79005556677");
        assertEquals("Первый добавочный телефон: +79005556677 добавлен.", ShadowToast.getTextOfLatestToast());
        receive("+79001234567", "N3=X");
        assertEquals("Второй добавочный телефон удалён.", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored().getBalance());

        // Text that is not a known reply is stored as the balance and shown in a toast with
        // "Баланс: " before it.
        receive("+79001234567", "Баланс 120.50 р.");
        assertEquals("Баланс 120.50 р.", stored().getBalance());
        assertEquals("Баланс: Баланс 120.50 р.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multipartRepliesAreParsedWhole() {
        // The parts are joined before parsing: "TO=21;T" and "K=5;UPR=1" become
        // "TO=21;TK=5;UPR=1", so TK is read whole.
        receive("+79001234567", "TO=21;T", "K=5;UPR=1");
        assertEquals("21", stored().getT1_Value());
        assertEquals("5", stored().getT2_Value());
    }

    @Test
    public void batteryFlagFollowsNetworkAndAkb() {
        // "U220=1" alone stores ACB "1"; adding "AKB=0" stores "0".
        receive("+79001234567", "U220=1");
        assertEquals("1", stored().getACB());
        receive("+79001234567", "U220=1;AKB=0");
        assertEquals("0", stored().getACB());
    }

    @Test
    public void settingsEchoUpdatesControlScreen() {
        // A "PROG:" echo of a settings command is stored too, and the control screen opened
        // afterwards shows those values; VHOD=0 leaves the censor box unchecked and UPR=1 gives
        // the "Выкл. котёл" label.
        receive("+79001234567", "PROG:TO=21;TK=5;UPR=1;U220=1;VHOD=0;CALL=1");

        assertEquals("1", stored().getUPR());
        Settings screen = Robolectric.setupActivity(Settings.class);
        assertEquals("21", screen.tvT1_Value.getText().toString());
        assertEquals("5", screen.tvT2_Value.getText().toString());
        assertEquals(true, screen.cbxNetwork.isChecked());
        assertEquals(false, screen.cbxCensor.isChecked());
        assertEquals(true, screen.cbxCall.isChecked());
        assertEquals("Выкл. котёл", screen.btnNagr.getText().toString());
    }

    @Test
    public void addedScreensReloadAndRemovedOnesDoNot() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Settings control = Robolectric.setupActivity(Settings.class);
        // The screens tell the service about themselves through startService, so those intents
        // must reach it before the SMS arrives.
        deliverServiceIntents();

        // Both open screens reload: the main screen shows T1 and the battery icon, and the control
        // screen relabels the boiler button.
        receive("+79001234567", "TO=21;AKB=0;UPR=0");

        assertEquals("21", main.get().tvT1_Value.getText().toString());
        assertEquals(View.VISIBLE, main.get().ivACB.getVisibility());
        assertEquals("Вкл. котёл", control.btnNagr.getText().toString());

        // After the pause is passed to the service, the main screen is no longer refreshed, so T1
        // stays "21" when "TO=25" arrives.
        main.pause();
        deliverServiceIntents();
        receive("+79001234567", "TO=25");

        assertEquals("21", main.get().tvT1_Value.getText().toString());
    }

    @Test
    public void screensPausedWithoutStoppingReloadAgainOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<Settings> control = Robolectric.buildActivity(Settings.class).setup();
        // Resuming after a pause makes each screen register again, so both reload on the next
        // reply.
        main.pause().resume();
        control.pause().resume();
        deliverServiceIntents();

        receive("+79001234567", "TO=21;UPR=1");

        assertEquals("21", main.get().tvT1_Value.getText().toString());
        assertEquals("Выкл. котёл", control.get().btnNagr.getText().toString());
    }
}
