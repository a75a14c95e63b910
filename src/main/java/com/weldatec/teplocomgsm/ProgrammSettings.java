/*
 * Screen for the device's SIM number, two phone numbers and the balance query, all stored through
 * GlobalSettings. onStart fills the four fields from the saved settings. onPause writes them back
 * after first loading the file, so the other stored values survive the save. Each register or
 * remove button sends one SMS through SmsManager to the number currently typed in the SIM field.
 * The text is "PROG:N2=" for the first phone or "PROG:N3=" for the second, followed by the phone
 * number, or by "0" for removal.
 */
package com.weldatec.teplocomgsm;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ProgrammSettings extends Activity {

	public TextView tvSMS;
	public TextView tvTel1;
	public TextView tvTel2;
	public TextView tvBalance;

	public Button btnRegisterTel1;
	public Button btnRemoveTel1;
	public Button btnRegisterTel2;
	public Button btnRemoveTel2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_programm_settings);

		tvSMS = findViewById(R.id.etSIMCard);
		tvTel1 = findViewById(R.id.etFirstTel);
		tvTel2 = findViewById(R.id.etSecondTel);
		tvBalance = findViewById(R.id.etBalance);

		btnRegisterTel1 = findViewById(R.id.btnRegisterTel1);
		btnRemoveTel1 = findViewById(R.id.btnRemoveTel1);
		btnRegisterTel2 = findViewById(R.id.btnRegisterTel2);
		btnRemoveTel2 = findViewById(R.id.btnRemoveTel2);

		btnRegisterTel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the SIM field as typed right now, not the saved value, so a leading 8 is
				// not yet turned into +7 here; that conversion happens only in onPause.
				String sSMS = tvSMS.getText().toString();
				String sTel = tvTel1.getText().toString();

				if (sSMS == null || sSMS.length() == 0) {
					Toast.makeText(
							ProgrammSettings.this,
							"Не найден SMS номер. Настройте программу.",
							Toast.LENGTH_LONG).show();
				} else {
					if (sTel == null || sTel.length() == 0) {
						Toast.makeText(ProgrammSettings.this,
								"Введите номер первого телефона.",
								Toast.LENGTH_LONG).show();
						return;
					}

					// Example: a first phone of +79001234567 gives the text PROG:N2=+79001234567.
					// No sent or delivery intents are passed, so the toast reports only that
					// sending was requested, not that the message arrived.
					SmsManager sms = SmsManager.getDefault();
					String msgText = "PROG:N2=";
					msgText += sTel;
					sms.sendTextMessage(sSMS, null, msgText, null, null);
					Toast.makeText(
							ProgrammSettings.this,
							"СМС послан. Тел: " + sSMS + ", Текст: " + msgText,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		btnRegisterTel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sSMS = tvSMS.getText().toString();
				String sTel = tvTel2.getText().toString();

				if (sSMS == null || sSMS.length() == 0) {
					Toast.makeText(
							ProgrammSettings.this,
							"Не найден SMS номер. Настройте программу.",
							Toast.LENGTH_LONG).show();
				} else {
					if (sTel == null || sTel.length() == 0) {
						Toast.makeText(ProgrammSettings.this,
								"Введите номер второго телефона.",
								Toast.LENGTH_LONG).show();
						return;
					}

					SmsManager sms = SmsManager.getDefault();
					// Same as the first-phone handler except for the N3 key and the prompt for the
					// second number.
					String msgText = "PROG:N3=";
					msgText += sTel;
					sms.sendTextMessage(sSMS, null, msgText, null, null);
					Toast.makeText(
							ProgrammSettings.this,
							"СМС послан. Тел: " + sSMS + ", Текст: " + msgText,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		btnRemoveTel1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sSMS = tvSMS.getText().toString();

				if (sSMS == null || sSMS.length() == 0) {
					Toast.makeText(
							ProgrammSettings.this,
							"Не найден SMS номер. Настройте программу.",
							Toast.LENGTH_LONG).show();
				} else {
					SmsManager sms = SmsManager.getDefault();
					String msgText = "PROG:N2=";
					// Removal sends 0 in place of a number, giving PROG:N2=0, so the phone field
					// may be empty.
					msgText += "0";
					sms.sendTextMessage(sSMS, null, msgText, null, null);
					Toast.makeText(
							ProgrammSettings.this,
							"СМС послан. Тел: " + sSMS + ", Текст: " + msgText,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		btnRemoveTel2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sSMS = tvSMS.getText().toString();

				if (sSMS == null || sSMS.length() == 0) {
					Toast.makeText(
							ProgrammSettings.this,
							"Не найден SMS номер. Настройте программу.",
							Toast.LENGTH_LONG).show();
				} else {
					SmsManager sms = SmsManager.getDefault();
					String msgText = "PROG:N3=";
					msgText += "0";
					sms.sendTextMessage(sSMS, null, msgText, null, null);
					Toast.makeText(
							ProgrammSettings.this,
							"СМС послан. Тел: " + sSMS + ", Текст: " + msgText,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Loading first keeps T1, T2, Network, Sensor and Call as stored, since saveData rewrites
		// every field. If the file cannot be read, those stay empty and are saved empty.
		GlobalSettings gs = new GlobalSettings(this);
		gs.loadData();

		String s = tvSMS.getText().toString();
		if (s == null || s.length() == 0)
			s = "";

		// Only a leading 8 is rewritten: 89161234567 becomes +79161234567. A number already
		// starting with +7, or an empty field, is kept as is.
		if (s.startsWith("8")) {
			s = "+7" + s.substring(1);
		}
		gs.strSIMCard_Number = s;

		s = tvTel1.getText().toString();
		if (s == null || s.length() == 0)
			s = "";
		gs.strFirstNumber = s;

		s = tvTel2.getText().toString();
		if (s == null || s.length() == 0)
			s = "";
		gs.strSecondNumber = s;

		s = tvBalance.getText().toString();
		if (s == null || s.length() == 0)
			s = "";

		// When the query starts with *, every * in it becomes #, not just the first: *100# gives
		// #100#, and *102*1# gives #102#1#.
		if (s.startsWith("*"))
			s = s.replace('*', '#');
		gs.strBalanceQuery = s;

		// The save result is ignored, so a write failure shows up only as the stack trace saveData
		// prints.
		gs.saveData();

		super.onPause();
	}

	@Override
	protected void onStart() {
		// Runs on every start, after onCreate has bound the views. After returning to this screen
		// the fields therefore show the saved, normalized values, such as +7 in place of a leading
		// 8.
		LoadData();
		super.onStart();
	}

	protected void LoadData() {
		// Загрузка информации о телефонах
		GlobalSettings gs = new GlobalSettings(this);
		gs.loadData();

		tvSMS.setText(gs.strSIMCard_Number);
		tvTel1.setText(gs.strFirstNumber);
		tvTel2.setText(gs.strSecondNumber);
		tvBalance.setText(gs.strBalanceQuery);
	}

}
