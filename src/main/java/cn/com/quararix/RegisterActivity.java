/*
 * Sends a registration request for the device. The user edits the prefilled text, and the button
 * sends it together with the static uuid to IPadPortalModule.registerDevice. After a successful
 * call the screen switches to a loading layout and a toast, and a background thread finishes with
 * RESULT_OK three seconds later. An error shows an alert and leaves the form in place. The static
 * showing flag is set false on both ways this screen finishes itself.
 */
package cn.com.quararix;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.Connector;

import java.io.IOException;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Static, so it reads the same from any class. It is cleared when this screen closes.
	 */
	static public boolean showing = false;
	/**
	 * Sent as the first argument of registerDevice, so it must be set before the button is
	 * pressed.
	 */
	static public String uuid;
	
	public void onBackPressed(){
		showing = false;
		setResult(RESULT_OK);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		EditText edit = (EditText) findViewById(R.id.editTextRegister);
		// 默认文字
		edit.setText(Config.getInstance().getCurrentContext().getString(R.string.APPLY_FOR_ANDROID_PERMISSION));
		// 给按钮添加事件监听
		final View btnRegister = findViewById(R.id.buttonRegister);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 提交设备注册申请
		EditText edit = (EditText) findViewById(R.id.editTextRegister);
		Connector con = Connector.getInstance();
		try {
			con.remoteInvoke("IPadPortalModule", "registerDevice",
					new Object[]{uuid, edit.getText().toString()});
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			setContentView(R.layout.loading);
			String msg = Config.getInstance().getCurrentContext().getString(R.string.DEVICE_WAITING_ADMIN_AUDIT);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			new Thread(){
				public void run(){
					try {
						// The three-second pause keeps the waiting screen up before it closes.
						sleep(3 * 1000);
						showing = false;
						setResult(RESULT_OK);
						finish();
					} catch (InterruptedException e) {
					}
				}
			}.start();
		} catch (IOException e) {
			showAlert(e);
		} catch (JSONException e) {
			showAlert(e);
		}
	}

}
