package com.rennetix.lib;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rennetix.stub.GatewayStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A merchant app's set-up: the gateway stand-in, the library made and initialised as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<ResultData> results = new ArrayList<ResultData>();
	protected GatewayStub gateway;
	protected MosCallback mos;

	@Before
	public void startGateway() throws Exception {
		Rennetix.rennetix = null;
		Controller.instance = null;
		gateway = new GatewayStub(Collections.singletonMap("merchant", "1234"));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Controller.PREF_BASE_URL, DES3ede.ED("303030303030303030303030303030303030303030303030", gateway.start()))
				.commit();
		mos = new MosCallback(app);
		initialise("1234", false, "bluetooth");
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	protected void initialise(String pin, boolean invoiceCheck, String mode) {
		mos.initialise("merchant", pin, results::add);
		mos.initialiseFields("SALE", "9876543210", "", invoiceCheck, "customer@mail.example", "ref-1", mode, "16-12-2026", "0.00");
	}

	/** Runs the main looper until the app has a result, and hands it over. */
	protected ResultData result() throws InterruptedException {
		for (int i = 0; i < 1500 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("no result", results.isEmpty());
		return results.remove(0);
	}

	/** The fields of the last request the gateway received at that path. */
	protected Map<String, String> lastRequest(String path) {
		Map<String, String> last = null;
		for (Map<String, String> request : gateway.requests()) {
			if (path.equals(request.get("path"))) {
				last = request;
			}
		}
		return last;
	}

	protected long count(String path) {
		return gateway.requests().stream().filter(r -> path.equals(r.get("path"))).count();
	}
}
