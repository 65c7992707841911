package com.rennetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.gardazo.xpos.VPosBluetoothManager;
import com.gardazo.xpos.VPosUsbOtg;
import com.gardazo.xpos.bluetoothUtil.BluetoothStatus;
import com.rennetix.stub.CardReaderStub;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Card payments through the Bluetooth or USB reader (jobs 15 to 18, 23). */
public class CardPaymentTest extends LibTestBase {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final FrameLayout container = new FrameLayout(app);
	private final Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
	private CardReaderStub reader;

	@Before
	public void pairReader() {
		shadowOf(app).grantPermissions(mos.mPermission);
		shadowOf(adapter).setEnabled(true);
		paired.add(device("00:11:22:33:44:55", "QPOS123"));
		shadowOf(adapter).setBondedDevices(paired);
		mos.initializeSignatureView(container, "", "");
	}

	@After
	public void unpairReader() {
		if (reader != null) {
			reader.stop();
		}
		VPosBluetoothManager.getInstance().shutdown();
		VPosUsbOtg.getInstance().shutdown();
		BluetoothStatus.setState(BluetoothStatus.State.NOCONNECT);
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** A card with a PIN unless pinBlock is null. */
	private CardReaderStub card(String mode, String pinBlock) {
		reader = new CardReaderStub("4111111111111111", "ASHA RAO", "201", mode, pinBlock);
		reader.attach(paired.iterator().next());
		return reader;
	}

	private Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper until the container shows that button. */
	private Button waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 1000 && button(container, text) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(text, button(container, text));
		return button(container, text);
	}

	@Test
	public void saleWithPinIsApprovedAndItsTcGoesUp() throws Exception {
		card("2", "1234ABCD");
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		ResultData sale = result();
		assertEquals("1", sale.getResultStatus());
		assertEquals("12.50", sale.getTransactionAmount());
		assertEquals("true", lastRequest("/paymentMerged").get("isPinVerified"));
		assertEquals("ASHA RAO", lastRequest("/paymentMerged").get("cardHolderName"));
		assertNotNull(gateway.transactions().get(0).get("tcResult"));
	}

	@Test
	public void usbPaymentNeedsNoReaderChoice() throws Exception {
		UsbInterface usb = new UsbInterface(0, 0, "reader", 255, 0, 0);
		usb.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usb });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "Gardazo", "reader", "1",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		initialise("1234", false, "usb");
		reader = new CardReaderStub("4111111111111111", "ASHA RAO", "201", "2", "1234ABCD");
		reader.attachUsb();
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("1", result().getResultStatus());
		assertEquals("QPOS", lastRequest("/paymentMerged").get("terminalType"));
	}

	@Test
	public void pwcbCarriesItsCashback() throws Exception {
		mos.initialiseFields("PWCB", "9876543210", "", false, "", "", "bluetooth", "", "5.00");
		card("2", "1234ABCD");
		mos.processTransaction("order-1", 20.0, 20.0, "ship-1");
		ResultData sale = result();
		assertEquals("5.00", sale.getData().getString("cashBack"));
		assertEquals("13", lastRequest("/paymentMerged").get("transactionType"));
		assertEquals("5.00", gateway.transactions().get(0).get("cashBack"));
	}

	@Test
	public void preAuthorisationIsCompletedLater() throws Exception {
		mos.initialiseFields("PREAUTH", "9876543210", "", false, "", "", "bluetooth", "", "");
		card("2", "1234ABCD");
		mos.processTransaction("order-1", 30.0, 30.0, "ship-1");
		String id = result().getTransactionId();
		mos.doSaleComplete(25.0, id);
		assertEquals("7", result().getResultStatus());
		assertEquals("COMPLETED", gateway.transactions().get(0).get("status"));
	}

	@Test
	public void invoiceCheckRefusesAUsedBillAndABlankOrderId() throws Exception {
		initialise("1234", true, "bluetooth");
		mos.doChequeCash("CASH", 5.0, "Asha", "", "order-1");
		result();
		card("2", "1234ABCD");
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("MD14", result().getReasonCode());
		mos.processTransaction(" ", 12.5, 12.5, "ship-1");
		assertEquals("MD49", result().getReasonCode());
		assertEquals(0, count("/paymentMerged"));
	}

	@Test
	public void applicationAndAccountAreChosenOnScreen() throws Exception {
		card("2", "1234ABCD").apps("VISA CREDIT", "VISA DEBIT").account();
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		waitFor("VISA DEBIT").performClick();
		waitFor("Current").performClick();
		assertEquals("1", result().getResultStatus());
		assertTrue(reader.received().contains("E:1"));
		assertEquals("current", lastRequest("/paymentMerged").get("accountType"));
	}

	@Test
	public void abortAtTheAccountChoiceHidesItAndEndsTheTrade() throws Exception {
		card("2", "1234ABCD").account();
		mos.processTransaction("order-1", 93.0, 93.0, "ship-1");
		waitFor("Current");
		Rennetix.rennetix.handleUserAbort();
		assertEquals("The transaction was cancelled.", result().getReason());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void lostSaleAnswerGivesMD42() throws Exception {
		card("2", "1234ABCD").account();
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		Button current = waitFor("Current");
		gateway.stop();
		current.performClick();
		assertEquals("MD42", result().getReasonCode());
	}

	@Test
	public void declinedCardGivesMD23() throws Exception {
		card("2", "1234ABCD").decline("Card blocked");
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		ResultData declined = result();
		assertEquals("MD23", declined.getReasonCode());
		assertTrue(declined.getReason().contains("Card blocked"));
		assertEquals(0, count("/paymentMerged"));
	}

	@Test
	public void pinFailureEndsTheTradeOnTheReader() throws Exception {
		card("2", "1234ABCD").pinFailure();
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("pinFailure", result().getResultStatus());
		assertTrue(reader.received().contains("X:"));
		assertEquals(0, count("/paymentMerged"));
	}

	@Test
	public void cardNumberCheckReportsTheCardInsteadOfPaying() throws Exception {
		mos.getCardNumber(true);
		card("2", "1234ABCD");
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("411111******1111", result().getReason());
		assertEquals(0, count("/paymentMerged"));
	}

	@Test
	public void noReaderGivesMD16AndTwoReadersMD15() throws Exception {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("MD16", result().getReasonCode());
		paired.add(device("00:11:22:33:44:66", "MPOS9"));
		paired.add(device("00:11:22:33:44:77", "Rennetix R1"));
		shadowOf(adapter).setBondedDevices(paired);
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		assertEquals("MD15", result().getReasonCode());
	}

	@Test
	public void signedSaleSendsTheSignature() throws Exception {
		card("1", null);
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		Button next = waitFor("Continue");
		container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		container.layout(0, 0, 400, 600);
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("/updateTCMerged"));
		View pad = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 60, 0));
		next.performClick();
		ResultData signed = result();
		assertEquals("4", signed.getResultStatus());
		assertTrue(signed.getData().has("signature"));
		assertNotNull(gateway.transactions().get(0).get("image"));
	}

	@Test
	public void signatureSaleWithoutAPadGivesMD37() throws Exception {
		Rennetix.rennetix.setInitialiseSignatureFlag(false);
		card("1", null);
		mos.processTransaction("order-1", 12.5, 12.5, "ship-1");
		ResultData failure = result();
		assertFalse(failure.getResultValue());
		assertEquals("MD37", failure.getReasonCode());
	}
}
