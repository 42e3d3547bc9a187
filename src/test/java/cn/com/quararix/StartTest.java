package cn.com.quararix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void autoLoginOpensTheMainView() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName1", "demo").putString("Password1", "demo123").commit();
		knownDevice();
		LoadingActivity loading = start(LoadingActivity.class, null);
		settle();
		Intent next = nextStarted(loading);
		System.out.println("NEXT: " + next);
		assertEquals(MainViewPortraitWebActivity.class.getName(), next.getComponent().getClassName());
	}
}
