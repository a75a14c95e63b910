/*
 * Main screen showing the T1, T2, VHOD and U220 readings with their times, read through
 * StorageManager, and toggling the ACB image from the stored ACB value. Readings are reloaded on
 * every resume and again whenever ServiceCommunicator delivers a result to the activity's
 * receiver. The same receiver object travels with an "Add" action in onResume and a "Remove"
 * action in onPause, so the service sees one identity to add and drop. The call button dials the
 * stored SIM number from GlobalSettings. The settings button opens Settings, and any menu item
 * opens ProgrammSettings.
 */
package com.weldatec.teplocomgsm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the last stored readings and registers its receiver with ServiceCommunicator while it is
 * in the foreground.
 */
public class MainActivity extends Activity {

	/**
	 * Built with a null Handler, so onReceiveResult runs on whatever thread the sender uses, which
	 * is why it hands work to runOnUiThread. Kept in a field so the Add and Remove intents carry
	 * the same object.
	 */
	MyResultReceiver resultReceiver = new MyResultReceiver(null);

	public static final String LOG = "com.weldatec.teplocomgsm";
	public TextView tvT1_Time;
	public TextView tvT1_Value;
	public TextView tvT2_Time;
	public TextView tvT2_Value;
	public TextView tvVHOD_Time;
	public TextView tvVHOD_Value;
	public TextView tvU220_Time;
	public TextView tvU220_Value;

	public ImageButton btnSettings;
	public ImageButton btnCall;

	public ImageView ivACB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		tvT1_Time = findViewById(R.id.T1_Time);
		tvT1_Value = findViewById(R.id.T1_Value);
		tvT2_Time = findViewById(R.id.T2_Time);
		tvT2_Value = findViewById(R.id.T2_Value);
		tvVHOD_Time = findViewById(R.id.VHOD_Time);
		tvVHOD_Value = findViewById(R.id.VHOD_Value);
		tvU220_Time = findViewById(R.id.U220_Time);
		tvU220_Value = findViewById(R.id.U220_Value);

		btnSettings = findViewById(R.id.btnSettings);
		btnCall = findViewById(R.id.btnCall);
		ivACB = findViewById(R.id.imageACB);

		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings are reloaded on each click, so a number saved in ProgrammSettings after
				// onCreate is used. With no stored settings the number stays empty and the dialer
				// opens with just "tel:".
				GlobalSettings gs = new GlobalSettings(MainActivity.this);
				gs.loadData();
				String uri = "tel:" + gs.strSIMCard_Number;
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Settings.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		loadData();

		// Registers with the service on resume and deregisters in onPause, so the activity gets
		// updates while it is in the foreground.
		Intent i = new Intent(this, ServiceCommunicator.class);
		i.putExtra("receiver", resultReceiver);
		i.putExtra("Action", "Add");
		this.startService(i);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selected item is not checked, so every menu entry opens ProgrammSettings.
		Intent i = new Intent(this, ProgrammSettings.class);
		startActivityForResult(i, 0);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Intent i = new Intent(this, ServiceCommunicator.class);
		i.putExtra("receiver", resultReceiver);
		i.putExtra("Action", "Remove");
		this.startService(i);
		super.onPause();
	}

	protected void loadData() {
		// A fresh StorageManager is made on each call, so every call rereads storage. When its
		// loadData fails, the views keep their previous text and only the toast is shown.
		StorageManager sm = new StorageManager(this);
		if (!sm.loadData()) {
			Toast.makeText(this,
					"Ошибка при загрузке данных. Настройте программу.",
					Toast.LENGTH_LONG).show();
		} else {
			tvT1_Time.setText(sm.getT1_Time());
			tvT1_Value.setText(sm.getT1_Value());
			tvT2_Time.setText(sm.getT2_Time());
			tvT2_Value.setText(sm.getT2_Value());
			tvVHOD_Time.setText(sm.getVHOD_Time());
			tvVHOD_Value.setText(sm.getVHOD_Value());
			tvU220_Time.setText(sm.getU220_Time());
			tvU220_Value.setText(sm.getU220_Value());

			String s = sm.getACB();
			// The image is visible only when the value is exactly "0"; "1", an empty string or
			// null hide it.
			if (s != null && s.length() != 0 && s.equals("0"))
				ivACB.setVisibility(View.VISIBLE);
			else
				ivACB.setVisibility(View.INVISIBLE);
		}
	}

	class MyResultReceiver extends ResultReceiver {
		public MyResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Neither resultCode nor resultData is used beyond the label text; any result triggers
			// a full reload from storage on the UI thread.
			runOnUiThread(new UpdateUI("Result Received " + resultCode));
		}
	}

	class UpdateUI implements Runnable {
		String updateString;

		public UpdateUI(String updateString) {
			this.updateString = updateString;
		}

		/**
		 * updateString is not read here; run only rereads storage and refreshes all views.
		 */
		public void run() {
			loadData();
		}
	}

}
