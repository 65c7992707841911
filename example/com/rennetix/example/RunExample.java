package com.rennetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.rennetix.lib.DES3ede;
import com.rennetix.stub.GatewayStub;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric against the gateway stand-in and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		GatewayStub gateway = new GatewayStub(Collections.singletonMap("merchant", "1234"));
		// the app's setting: the gateway's address, stored encrypted as the library reads it
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("baseUrl", DES3ede.ED("303030303030303030303030303030303030303030303030", gateway.start()))
				.commit();
		MerchantActivity activity = Robolectric.buildActivity(MerchantActivity.class).setup().get();
		for (int i = 0; i < 1000 && activity.resultView.getText().toString().startsWith("Waiting"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("Example result: " + activity.resultView.getText());
		gateway.stop();
	}
}
