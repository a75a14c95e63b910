/*
 * Settings screen that shows the stored readings and device settings, and sends commands to the
 * device's SIM number by SMS. Before sending, each button loads GlobalSettings again and refuses
 * with a toast when the number, or for the balance button the query, is empty. onResume registers
 * resultReceiver with ServiceCommunicator and fills the screen. onPause writes the edited fields
 * back into GlobalSettings and unregisters the receiver. When a parsed SMS arrives,
 * MyResultReceiver posts UpdateUI to the UI thread, which calls LoadData again.
 */
package com.weldatec.teplocomgsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class Settings extends Activity {

    public TextView tvT1_Value;
    public TextView tvT2_Value;
    public Button btnNagr;
    public Button btnSettings;
    public Button btnBalance;

    public CheckBox cbxNetwork;
    public CheckBox cbxCensor;
    public CheckBox cbxCall;

    public TextView tvBalance;

    /**
     * Built with a null handler, so onReceiveResult runs on whichever thread calls send; that is
     * why it posts its UI work with runOnUiThread.
     */
    MyResultReceiver resultReceiver = new MyResultReceiver(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        tvT1_Value = findViewById(R.id.tfT1);
        tvT2_Value = findViewById(R.id.tfT2);
        tvBalance = findViewById(R.id.tvBalance);
        cbxNetwork = findViewById(R.id.cbxNetwork);
        cbxCensor = findViewById(R.id.cbxCensor);
        cbxCall = findViewById(R.id.cbxCall);

        btnNagr = findViewById(R.id.btnNagr);
        btnSettings = findViewById(R.id.btnSendSettings);
        btnBalance = findViewById(R.id.btnBalance);

        btnNagr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSettings gs = new GlobalSettings(Settings.this);
                gs.loadData();
                if ((gs.strSIMCard_Number != null) && (gs.strSIMCard_Number.length() != 0)) {
                    SmsManager sms = SmsManager.getDefault();
                    String msgText = "PROG:UPR=";
                    StorageManager sm = new StorageManager(Settings.this);
                    sm.loadData();
                    // Sends the opposite of the stored UPR: a stored "0" sends "PROG:UPR=1", and
                    // any other value sends "PROG:UPR=0". Sending does not change the stored UPR,
                    // so the button label flips only after a reply has been parsed and LoadData
                    // runs.
                    msgText += sm.getUPR().equals("0") ? "1" : "0";
                    sms.sendTextMessage(gs.strSIMCard_Number, null, msgText, null, null);
                    Toast.makeText(Settings.this, "СМС послан. Тел: " + gs.strSIMCard_Number + ", Текст: " + msgText, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(Settings.this, "Не найден SMS номер. Настройте программу.", Toast.LENGTH_LONG).show();
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSettings gs = new GlobalSettings(Settings.this);
                gs.loadData();
                if ((gs.strSIMCard_Number != null) && (gs.strSIMCard_Number.length() != 0)) {
                    SmsManager sms = SmsManager.getDefault();
                    // Builds the same keys that ResponseParser reads. For example, with T1 "45",
                    // an empty T2, only the network box checked, the text is
                    // "PROG:TO=45;TK=0;U220=1;VHOD=0;CALL=0".
                    String msgText = "PROG:TO=";
                    String value = tvT1_Value.getText().toString();
                    if ((value == null) || (value.length() == 0)) {
                        // An empty field is sent as "0" and also shown as "0", so the screen
                        // matches what was sent.
                        value = "0";
                        tvT1_Value.setText(value);
                    }
                    msgText += value;
                    msgText += ";TK=";
                    value = tvT2_Value.getText().toString();
                    if ((value == null) || (value.length() == 0)) {
                        value = "0";
                        tvT2_Value.setText(value);
                    }
                    msgText += value;
                    msgText += ";U220=";
                    msgText += cbxNetwork.isChecked() ? "1" : "0";
                    msgText += ";VHOD=";
                    msgText += cbxCensor.isChecked() ? "1" : "0";
                    msgText += ";CALL=";
                    msgText += cbxCall.isChecked() ? "1" : "0";
                    sms.sendTextMessage(gs.strSIMCard_Number, null, msgText, null, null);
                    Toast.makeText(Settings.this, "СМС послан. Тел: " + gs.strSIMCard_Number + ", Текст: " + msgText, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(Settings.this, "Не найден SMS номер. Настройте программу.", Toast.LENGTH_LONG).show();
            }
        });

        btnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalSettings gs = new GlobalSettings(Settings.this);
                gs.loadData();
                if ((gs.strSIMCard_Number != null) && (gs.strSIMCard_Number.length() != 0)) {
                    if ((gs.strBalanceQuery != null) && (gs.strBalanceQuery.length() != 0)) {
                        SmsManager sms = SmsManager.getDefault();
                        // The configured query is sent after the "BALANS:" prefix; the reply is
                        // expected to match no known key, so ResponseParser stores it as the
                        // balance.
                        String msgText = "BALANS:" + gs.strBalanceQuery;
                        sms.sendTextMessage(gs.strSIMCard_Number, null, msgText, null, null);
                        Toast.makeText(Settings.this, "СМС послан. Тел: " + gs.strSIMCard_Number + ", Текст: " + msgText, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(Settings.this, "Строка баланса не задана. Настройте программу.", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(Settings.this, "Не найден SMS номер. Настройте программу.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the screen from both stores. It is called on resume and after each parsed SMS.
     */
    protected void LoadData() {
        StorageManager sm = new StorageManager(this);
        sm.loadData();

        // The button label follows the stored UPR, not the last command sent.
        if (sm.getUPR().equals("0")) btnNagr.setText("Вкл. котёл");
        else btnNagr.setText("Выкл. котёл");

        tvBalance.setText(sm.getBalance());

        GlobalSettings gs = new GlobalSettings(this);
        gs.loadData();

        // These overwrite whatever is in the fields. Unsaved edits survive a pause and resume only
        // because onPause saves them first.
        tvT1_Value.setText(gs.strT1);
        tvT2_Value.setText(gs.strT2);
        cbxCensor.setChecked((gs.strSensor != null) && (gs.strSensor.equals("1")));
        cbxNetwork.setChecked((gs.strNetwork != null) && (gs.strNetwork.equals("1")));
        cbxCall.setChecked((gs.strCall != null) && (gs.strCall.equals("1")));
    }

    @Override
    protected void onResume() {
        // Attaching in onResume and detaching in onPause means SMS updates reach this screen only
        // while it is in the foreground.
        Intent intent = new Intent(this, ServiceCommunicator.class);
        // A ResultReceiver is Parcelable, so it can travel in the intent; the service passes it on
        // to SMSReceiver's notify list.
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("Action", "Add");
        startService(intent);
        LoadData();
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Unlike the send button, an empty field is stored as "0" here without changing what the
        // field shows.
        GlobalSettings gs = new GlobalSettings(Settings.this);
        gs.loadData();
        String value = tvT1_Value.getText().toString();
        if ((value == null) || (value.length() == 0)) {
            value = "0";
        }
        gs.strT1 = value;

        value = tvT2_Value.getText().toString();
        if ((value == null) || (value.length() == 0)) {
            value = "0";
        }
        gs.strT2 = value;

        gs.strNetwork = cbxNetwork.isChecked() ? "1" : "0";
        gs.strSensor = cbxCensor.isChecked() ? "1" : "0";
        gs.strCall = cbxCall.isChecked() ? "1" : "0";

        gs.saveData();

        Intent intent = new Intent(this, ServiceCommunicator.class);
        intent.putExtra("receiver", resultReceiver);
        // Unregisters after saving, so no SMS update reaches this screen while it is not in the
        // foreground.
        intent.putExtra("Action", "Remove");
        startService(intent);

        super.onPause();
    }

    class MyResultReceiver extends ResultReceiver {
        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Whatever the result code, the screen is simply reloaded from both stores.
            Settings.this.runOnUiThread(new UpdateUI("Result Received " + resultCode));
        }
    }

    class UpdateUI implements Runnable {
        String updateString;

        public UpdateUI(String updateString) {
            this.updateString = updateString;
        }

        @Override
        public void run() {
            Settings.this.LoadData();
        }
    }
}
