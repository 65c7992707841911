/*
 * Wraps one shared payment Controller behind a lazily created instance, turning card, cash,
 * cheque, tip, void, settlement, QR, SMS, email and receipt requests into controller settings
 * followed by a post of the matching PostType. A card payment runs initialise, then
 * initializeSignatureView with a container, initialiseFields and processTransaction; startPayment
 * loads every value onto the controller and starts the handshake. A SIGN_IN response then
 * continues in onSuccess with an invoice check or a card reader choice. onSuccess and onFailure
 * strip session fields from each response, add order details and hand one result to
 * controller.setObjectOfResultData. When a sale needs a signature, a drawing pad is built in the
 * stored container and its Continue button posts the captured PNG as UPDATE_TC.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rennetix.lib.ConnectionManager.PostType;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the response listener registered with the controller in initialise and as the
 * signature listener registered with each MSignature pad it builds.
 */
public class Rennetix extends ActiveActivity implements MosResponseListener,
		OnSignatureListener {
	/**
	 * Key in the controller's transaction map; listButtonClickEvent stores "current", "saving" or
	 * "checking" under it.
	 */
	private final String ACCOUNT_SELECTION = "accountType";// account Selection
	private ActivityType activityType;
	/**
	 * Static, so every Rennetix instance and every caller share the same controller and its
	 * transaction state.
	 */
	protected static Controller controller;
	/**
	 * The single instance built by getInstance; performInvoiceCheck and processTransaction call
	 * through it rather than through this.
	 */
	protected static Rennetix rennetix;

	/**
	 * These request defaults stay in use until initialiseFields replaces them. The lowercase
	 * "sale" matches no case label in startPayment and so falls to its default, which is also
	 * SALE.
	 */
	private String requestType = "sale";
	private String customerMobile = "9000000000";
	private String appKey;

	private boolean invoiceCheck = true;
	private String customerEmail = "customer@mail.example";
	private String merchantRef1 = "merchantRef1";

	private String communicationMode = "bluetooth";
	private String invoiceDate = "13-11-2015";
	private String cashbackAmount = "0.00";

	private String userName;
	protected String password;

	private Context context;

	/**
	 * Filled by createList in the iteration order of the paired set, so button i shows the name of
	 * the device at position i.
	 */
	List<String> deviceNames = new ArrayList<String>();

	// order details
	private String orderId = "111";
	/**
	 * processTransaction overwrites all four values; orderId and shipperId are later copied into
	 * response JSON as "orderId" and "shipperId".
	 */
	private Double paymentAmount = 2289.344389;
	private Double orderAmount = 34309.320949;
	private String shipperId = "123";

	/**
	 * Set by initializeSignatureView. onSuccess reads it to decide whether a signature request can
	 * be met with the on-screen pad, and processTransaction reads it to hide the container before
	 * a new payment.
	 */
	boolean initialiseSignatureFlag = false;

	protected boolean isInitialiseSignatureFlag() {
		return initialiseSignatureFlag;
	}

	protected void setInitialiseSignatureFlag(boolean initialiseSignatureFlag) {
		this.initialiseSignatureFlag = initialiseSignatureFlag;
	}

	private MSignature mSig;
	/**
	 * Updated through onSignature by the MSignature pad; the Continue button ignores taps while it
	 * is false.
	 */
	private boolean isSignatureDone;

	/**
	 * Opened only in initialise, so getStringFromSharedpreferences before initialise dereferences
	 * a null reference.
	 */
	protected static SharedPreferences sharedpreferences;

	protected Rennetix(Context context) {
		this.context = context;
	}

	protected void posReset() {
		controller.posReset();
	}

	/**
	 * Only the first call builds the instance and the controller and binds the given context;
	 * later calls return the same object and ignore the argument, so a new screen must be passed
	 * through setActiveActivity.
	 */
	protected static Rennetix getInstance(Context activity) {
		if (rennetix == null) {
			// Create controller if only one does not exist
			rennetix = new Rennetix(activity);
			controller = Controller.getInstance(activity);
			controller.setActiveActivity(activity);
		}
		return rennetix;
	}

	protected PostType getDefaultPost() {
		return controller.getDefaultPost();
	}

	public void setPaymentAmount(Double paymentAmount) {
		// The controller receives text with two decimals: 150.5 becomes "150.50".
		controller.setAmount(paisa2Rupee(paymentAmount));
	}

	public void setName(String name) {
		controller.setNameCash(name);
	}

	public void setChequeNo(String chequeNo) {
		controller.setNameCheque(chequeNo);
	}

	public void setOrderId(String orderId) {
		controller.setDescription(orderId);
	}

	/**
	 * Uses the userName and customerMobile fields rather than parameters, so initialise and
	 * initialiseFields supply them.
	 */
	public void doChequeCash(PostType transactionType, Double paymentAmount,
			String name, String chequeNo, String orderId) {

		controller.setUserName(userName);

		controller.setAmount(paisa2Rupee(paymentAmount));
		controller.setDescription(orderId);
		controller.setCustomerMobile(customerMobile);
		controller.setDefaultPost(transactionType);

		controller.setNameCash(name);
		// A cheque number is sent only for CHEQUE; any other type blanks it so a number from an
		// earlier cheque is not carried over.
		if (transactionType.equals(PostType.CHEQUE)) {
			controller.setNameCheque(chequeNo);
		} else {
			controller.setNameCheque("");
		}
		controller.post(transactionType, "Please wait&#8230;");

	}

	protected void clearResourceMap() {
		controller.clearResourceMap();
	}

	protected boolean getEnableTip() {
		return controller.getEnableTip();
	}

	protected void isSignature() {
		controller.isSignature = true;
	}

	@Override
	public ActivityType getType() {
		return activityType;
	}

	@Override
	public void setType(ActivityType activityType) {
		this.activityType = activityType;
	}


	protected void clearTransactionData() {
		controller.clearTransactionData();
	}

	protected static Controller initInstance(Activity activity) {
		return Controller.initInstance(activity);
	}

	/**
	 * "NA" in any case becomes "00" and so 0; an id such as "123456" becomes 123456L. Any other
	 * non-numeric id makes Long.parseLong throw NumberFormatException.
	 */
	protected Long getTransactionId() {
		return Long
				.parseLong(!"NA".equalsIgnoreCase(controller.getTransactionId()) ? controller
						.getTransactionId() : "00");
	}

	protected void handleUserAbort() {
		controller.handleUserAbort();
	}

	protected void successListener(MosResponseListener successFailureInterface) {
		controller.successListener(successFailureInterface);
	}

	protected TransactionResult resultInterface;

	/**
	 * Kept here as well as on the controller so the instance holds the caller's result callback.
	 */
	protected void resultSuccListener(
			TransactionResult transactionResultInterface) {
		resultInterface = transactionResultInterface;
		controller.resultSuccListener(transactionResultInterface);
	}

	protected void setUserName(String str) {
		controller.setUserName(str);
		userName = str;
	}

	protected String getStringFromSharedpreferences() {
		return sharedpreferences.getString("name", "");
	}

	protected String getUserName() {
		return controller.getUserName();
	}

	protected void doLogin() {
		controller.doLogin();
	}

	/**
	 * The local pin mirrors what the controller receives; getPin returns this copy, not the
	 * controller's.
	 */
	protected void setPin(String str) {
		controller.setPin(str);
		pin = str;
	}

	protected String getPin() {
		return pin;
	}

	protected void clearSharedPreferences() {
		// Clears the preferences object held by the controller with a synchronous commit.
		controller.sharedpreferences.edit().clear().commit();
	}

	/**
	 * Copies credentials, amount, request type and customer and invoice details onto the
	 * controller and resets its "startPayment" response flag. checkHandShake runs last, after
	 * every value above is on the controller.
	 */
	protected void startPayment(String transactionType, Double amount,
			String userName, String password, String customerMobile,
			Context context, String appKey, String invoiceNumber,
			boolean invoiceCheck, String customerEmail, String merchantRef1,
			String communicationMode, String invoiceDate, String cashBackAmount) {

		controller.setUserName(userName);

		controller.setPin(password);
		controller.setAmount(paisa2Rupee(amount));
		controller.setResponseFlag("startPayment", false);

		// Matching is case-sensitive. initialiseFields upper-cases the type, so "preauth" arrives
		// as "PREAUTH" and maps to PRE_AUTH, while an unlisted type such as "VOID" falls to SALE.
		switch (transactionType) {
		case "SALE":
			controller.setDefaultPost(PostType.SALE);
			break;
		case "PREAUTH":
			controller.setDefaultPost(PostType.PRE_AUTH);
			break;
		case "TIP":
			controller.setDefaultPost(PostType.TIP);
			break;
		case "PWCB":
			controller.setDefaultPost(PostType.PWCB);
			break;
		case "CBWP":
			controller.setDefaultPost(PostType.CBWP);
			break;
		default:
			controller.setDefaultPost(PostType.SALE);
			break;
		}

		controller.setCustomerMobile(customerMobile);

		controller.setActivity(context);

		controller.setDescription(invoiceNumber);

		controller.setInvoiceCheck(invoiceCheck);

		controller.setCustomerEmail(customerEmail);

		controller.setMerchantRef1(merchantRef1);
		controller.setCommunicationMode(communicationMode);

		controller.setInvoiceDate(invoiceDate);

		controller.intializeActivityType(transactionType);

		// Cashback text is read from the cashbackAmount field. For any type but PWCB it is forced
		// to "00", which parses to 0.0 and is sent as "0.00"; for PWCB a field value of "50" is
		// sent as "50.00". Text that is not a number makes Double.parseDouble throw, which
		// processTransaction catches.
		if (cashBackAmount.equals("")) {
			this.cashbackAmount = "00";
		}
		if (transactionType.equals("PWCB")) {

			controller.setCashbackAmount(paisa2Rupee(Double
					.parseDouble(this.cashbackAmount)));
		} else {
			this.cashbackAmount = "00";
			controller.setCashbackAmount(paisa2Rupee(Double
					.parseDouble(this.cashbackAmount)));
		}
		checkHandShake();
	}

	protected void checkHandShake() {
		controller.checkHandShake();
	}

	/**
	 * Acts only while the controller reports no login; otherwise the call does nothing. bt is null
	 * on the USB and serial paths.
	 */
	protected void doTransaction(BluetoothDevice bt) {
		if (!controller.loginStatus()) {
			controller.listItemClick(bt);
		}
	}

	/**
	 * Formats with two decimals only, rounding half-up. The separator is a dot whatever the
	 * device's locale: 2289.344389 gives "2289.34".
	 */
	protected String paisa2Rupee(Double paisa) {
		// Locale.US fixes the decimal separator; a device locale that uses commas would otherwise
		// produce text like "2289,34".
		String rupee = String.format(Locale.US, "%.2f", paisa);

		return rupee;
	}

	/**
	 * The tip and the original transaction id go to the controller before the TIP post. The TIP
	 * case in onSuccess reports the controller's stored tip amount, not a value from the response.
	 */
	protected void addTipAmount(Double tipAmount, Long transactionID) {
		controller.setTipAmount(paisa2Rupee(tipAmount));
		controller.setTransactionId(String.valueOf(transactionID));
		controller.setDefaultPost(PostType.TIP);
		controller.post(PostType.TIP, "Please wait&#8230;");
	}

	/**
	 * The local copy is what the CAPTURE_SIGNATURE case in onSuccess encodes; the controller
	 * receives the same array.
	 */
	protected void setSignatureByteArray(byte[] signatureByteArray) {
		signature = signatureByteArray;
		controller.setSignatureByteArray(signatureByteArray);
	}

	protected byte[] getSignatureByteArray() {
		return controller.getSignatureByteArray();
	}

	protected void doTip() {
		// Re-posts whatever type is currently the controller's default, so the caller must set it
		// first.
		controller.post(controller.getDefaultPost(), "Please wait&#8230;");
	}

	protected void post(PostType type, String waitText) {
		controller.post(type, waitText);
	}

	protected void getTransactionHistory(String noOfTransactions) {
		// The requested count travels to the controller through setId.
		controller.setDefaultPost(PostType.HISTORY);
		controller.setId(noOfTransactions);
		controller.post(PostType.HISTORY, "Please wait&#8230;");
	}

	protected void getHistory() {
		controller.post(PostType.HISTORY, "Please wait&#8230;");
	}

	protected boolean checkInvoice() {
		return controller.getInvoiceCheck();
	}

	/**
	 * With an id, posts UPDATE_TC and returns null. Without one, posts nothing and returns the
	 * controller's text stored under "MD13".
	 */
	protected String doSignature(byte[] eMVCapk, Long trans_id) {
		if (trans_id != null) {
			controller.post(PostType.UPDATE_TC, "Processing...");
			return null;
		} else {
			return controller.getHashmap("MD13");
		}
	}

	protected void getTransactionReceipt(String transaction_id) {
		controller.setTransactionId(transaction_id);
		controller.setDefaultPost(PostType.TRANSACTION_RECEIPT);
		controller.post(PostType.TRANSACTION_RECEIPT, "Please wait&#8230;");
	}

	protected Set<BluetoothDevice> getDevices() {
		return controller.getBondedEMVDevices();
	}

	protected void setActiveActivity(Context context) {
		controller.setActiveActivity(context);
	}

	@Override
	protected Location getLocation() {
		// Reads the location from a new ActiveActivity rather than from this instance's inherited
		// state.
		ActiveActivity location = new ActiveActivity();
		return location.getLocation();
	}

	protected boolean isConnected() {
		return controller.isConnected();
	}

	protected void initialiseFields(String requestType, String customerMobile,
			String appKey, boolean invoiceCheck, String customerEmail,
			String merchantRef1, String communicationMode, String invoiceDate,
			String cashBackAmount) {

		// Upper-casing here lets the case labels in startPayment match, e.g. "pwcb" becomes
		// "PWCB".
		this.requestType = requestType.toUpperCase();
		this.customerMobile = customerMobile;
		this.appKey = appKey;

		this.invoiceCheck = invoiceCheck;
		this.customerEmail = customerEmail;
		this.merchantRef1 = merchantRef1;
		this.communicationMode = communicationMode;
		this.invoiceDate = invoiceDate;
		// Kept as text; startPayment parses it only for PWCB.
		this.cashbackAmount = cashBackAmount;
	}

	protected void processTransaction(String orderId, Double paymentAmount,
			Double orderAmount, String shipperId) {
		try {

			// Hides a pad or device list left from an earlier payment before the new one starts.
			if (initialiseSignatureFlag && container != null) {
				container.setVisibility(View.GONE);
			}
			TRACE.d("Process starts here---------------------");
			this.orderId = orderId;
			this.orderAmount = orderAmount;
			this.paymentAmount = paymentAmount;
			this.shipperId = shipperId;

			// A container is required. Without one (no initializeSignatureView call with a
			// container) the payment stops with an MD41 failure and nothing is posted.
			if (container != null) {
				if (invoiceCheck)
				{
					// With the invoice check on, an order id that is empty or only spaces fails
					// with MD49 before startPayment runs. Either way the order id becomes the
					// controller's description, used as the invoice number.
					if (orderId.trim().equals("")) {
						rennetix.setObjectOfResultData("processTransaction", false, "MD49",
								controller.getHashmap("MD49"),"","" ,null);
						return;
					}
					startPayment(requestType, paymentAmount, userName, password,
							customerMobile, context,
							appKey, orderId, invoiceCheck,
							customerEmail, merchantRef1, communicationMode,
							invoiceDate, cashbackAmount);
				} else {
					startPayment(requestType, paymentAmount, userName, password,
							customerMobile, context,
							appKey, orderId, invoiceCheck,
							customerEmail, merchantRef1, communicationMode,
							invoiceDate, cashbackAmount);
				}
			}
			else
			{
				rennetix.setObjectOfResultData("processTransaction", false, "MD41",
						controller.getHashmap("MD41"),"","" ,null);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a number parse failure inside startPayment, goes to
			// ReaderException with a label and the controller.
			new ReaderException(e, " Process trans", controller);
		}
	}

	String pin;

	/**
	 * Must precede the payment calls: it opens the preferences, wipes earlier transaction data and
	 * any signature, stores the credentials here and on the controller, and registers this
	 * instance as the response listener.
	 */
	protected void initialise(String id, String password,
			TransactionResult transactionResult) {
		sharedpreferences = context.getSharedPreferences("com.rennetix.mpos",
				Context.MODE_PRIVATE);

		// Clearing first keeps data from an earlier transaction out of the new one.
		clearTransactionData();
		signature = null;
		this.password = password;
		this.userName = id;
		setPin(password);
		setUserName(id);
		resultInterface = transactionResult;
		controller.setUserName(id);
		controller.setPin(password);
		// From here on the controller reports responses to onSuccess and onFailure of this
		// instance.
		successListener(this);
	}

	public void timerMethod(JSONObject data) {
		Calendar c = Calendar.getInstance();
		// The timestamp uses the pattern day-month-year, a colon, then 24-hour time, formatted in
		// the device's default locale.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss");
		controller.setTransactionValidationTimer(format.format(c.getTime()),
				controller.getJsonValue(data, "amount"),
				controller.getJsonValue(data, "cardNumber"));
	}

	@Override
	public void onSuccess(JSONObject data, ConnectionManager.PostType type) {

		switch (type) {
		case SIGN_IN:
			checkDefaultPostType();
			break;
		case SALE:
		case PRE_AUTH:
		case PWCB:
		case CBWP:
			TRACE.i("SALE response received---------------------");
			try {
				data.remove("sessionId");
				// JSONObject.put replaces any existing value, so the caller's order details win
				// over the server's fields of the same name.
				data.put("orderId", orderId);
				data.put("shipperId", shipperId);
				if (initialiseSignatureFlag) {
					// Compares the text "true", so a missing or differently spelled flag counts as
					// no signature needed.
					if (controller.getJsonValue(data, "isSignatureRequired")
							.equals("true")) {
						TRACE.i("Inside isSignatureRequired:  true");
						controller.sendMsg(1011);

						// The null-argument path of initializeSignatureView builds the pad from
						// the container and colours stored by the earlier call with a container.
						initializeSignatureView(null,null,null);
					} else {
						TRACE.i("Inside isSignatureRequired:  false- "
								+ "----"+controller.getDefaultPost());
						// For cashback sales the response's cashBack and amount are replaced by
						// the formatted values the controller sent, e.g. "50.00" and "100.00".
						if (controller.getDefaultPost().equals(PostType.CBWP)
								|| controller.getDefaultPost().equals(
										PostType.PWCB)) {
							if (data.has("cashBack"))
								data.remove("cashBack");

							if (data.has("amount"))
								data.remove("amount");

							data.put("cashBack",
									controller.getCashbackAmount());
							data.put("amount", controller.getAmount());
						}

						if (data != null && data.has("emvData")) {
							data.remove("emvData");
						}

						// Success result "1" carries the response message and amount, and the id
						// from getTransactionId, where "NA" becomes 0.
						controller
								.setObjectOfResultData(
										"1",
										true,
										"NA",
										controller.getJsonValue(data, "message"),
										getTransactionId().toString(),
										controller.getJsonValue(data, "amount"),
										data);
					}
				} else {
					// Without the pad, a signature request when the transaction map holds
					// transactionMode "1" ends in an MD37 failure. The map must contain
					// transactionMode, or equals is called on null and the catch below handles it.
					if (controller
							.getJsonValue(data, "isSignatureRequired")
							.equals("true")
							&& controller.getTranscationMap()
									.get("transactionMode")
									.equals("1")) {
						controller.setObjectOfResultData("2", false, "MD37",
								controller.getHashmap("MD37"),"","" ,null);
					} else {

						if (controller.getDefaultPost().equals(PostType.CBWP)
								|| controller.getDefaultPost().equals(
										PostType.PWCB)) {
							if (data.has("cashBack"))
								data.remove("cashBack");

							if (data.has("amount"))
								data.remove("amount");

							data.put("cashBack",
									controller.getCashbackAmount());
							data.put("amount", controller.getAmount());
						}

						if (data != null && data.has("emvData")) {
							data.remove("emvData");
						}

						// Result "3" takes its message, amount and payload from the JSON held by
						// controller.getType(), not from data.
						controller
								.setObjectOfResultData(
										"3",
										true,
										"NA",
										controller
												.getJsonValue(controller
														.getType()
														.getJsonObject(),
														"message"),
										getTransactionId().toString(),
										controller.getJsonValue(controller
												.getType().getJsonObject(),
												"amount"), controller.getType()
												.getJsonObject());
					}
					// Only the branch without the pad clears the controller's transaction map; the
					// signature branch leaves it in place.
					controller.clearTransactionMap();

				}
			} catch (Exception e) {
				new ReaderException(e, " onsuccess()", controller);
			}
			break;
		case CAPTURE_SIGNATURE:
			try {
				// signature must be set before this response arrives, or encoding fails. Base64.DEFAULT
				// wraps lines and pads.
				data.put("signature",
						android.util.Base64.encodeToString(signature, android.util.Base64.DEFAULT));
				data.remove("sessionId");
				if (controller.getDefaultPost().equals(PostType.CBWP)
						|| controller.getDefaultPost().equals(PostType.PWCB)) {
					data.put("cashBack", controller.getCashbackAmount());
					data.put("amount", controller.getAmount());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			controller.setObjectOfResultData(
					"4",
					true,
					"NA",
					controller
							.getJsonValue(data, "message"),
					getTransactionId().toString(),
					controller.getJsonValue(data, "amount"), data);
			break;
		case VOID:
		case SALE_COMPLETE:
		case BHARAT_QR_CHECK_STATUS:
		case CASH:
		case CHEQUE:
			// Void, sale completion, QR status, cash and cheque responses share result "7" with
			// the response's own message and amount.
			data.remove("sessionId");
			data.remove("DES3Key");

			controller
					.setObjectOfResultData(
							"7",
							true,
							"NA",
							controller
									.getJsonValue(data, "message"),
							getTransactionId().toString(),
							controller.getJsonValue(data, "amount"), data);
			break;
		case CHECK_INVOICE:
			// Reached once the invoice check passes: USB and serial readers go straight to
			// doTransaction(null), any other mode picks from the bonded Bluetooth readers.
			if (controller.getCommunicationMode().toLowerCase()
					.equalsIgnoreCase("usb")
					|| controller.getCommunicationMode().toLowerCase()
							.equalsIgnoreCase("serial")) {
				onItemClick(null);
			} else
				setList(getBondedEMVDevices());
			break;
		case BHARAT_QR:
			try {
				data.remove("sessionId");
				data.remove("DES3Key");
				// JSONObject.put returns the same object, so the last argument is data with
				// "amount" already set. A static QR reports amount "00"; a dynamic one reports the
				// controller's amount.
				if (controller.isStatic()) {
					controller.setObjectOfResultData("qr_code", true, "NA",
							"Qr Generated successfully.",
							getTransactionId().toString(), "00",
									data.put("amount", "00"));
				} else {
					controller.setObjectOfResultData("qr_code", true, "NA",
							"Qr Generated successfully.",
							getTransactionId().toString(), controller.getAmount(),
							data.put("amount",controller.getAmount()));
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case TIP:
			data.remove("sessionId");
			data.remove("DES3Key");

			// Reports the controller's tip amount and transaction id rather than values from the
			// response.
			controller.setObjectOfResultData("9", true, "NA", "NA",
					controller.getTransactionId(), controller.getTipAmount(), data);
			break;
		case HISTORY:

			// History results carry no id or amount; the records arrive in data.
			controller.setObjectOfResultData("12", true, "NA", "NA", "00", "", data);
			break;
		case EMAIL:

			controller.setObjectOfResultData("11", true, "NA", "Email has been sent.",
					controller.getTransactionId(), "", data);
			break;
		case SMS:

			controller.setObjectOfResultData("10", true, "NA", "SMS has been sent to "
							+ controller.getPhoneNumber(),
					controller.getTransactionId(), "", data);
			break;
		// Placing default before later labels does not matter in a Java switch; SETTLEMENT,
		// TRANSACTION_RECEIPT, RECEIPT and PAY_BY_LINK still match their own cases, and default
		// runs only for types no label names.
		default:
			controller.setObjectOfResultData("13", true, "NA", "NA", "00", "", data);
			break;
		case SETTLEMENT:

			controller.setObjectOfResultData("8", true, "NA",
					controller.getJsonValue(data, "message"), "00", "00", data);
			break;
		case TRANSACTION_RECEIPT:
			data.remove("DES3Key");
			data.remove("sessionId");
			try {
				if (controller.getDefaultPost().equals(PostType.CBWP)
						|| controller.getDefaultPost().equals(PostType.PWCB)) {
					data.put("cashBack", controller.getCashbackAmount());
					data.put("amount", controller.getAmount());
				}

				// The receipt gets the order id and shipper id stored by the last
				// processTransaction call.
				data.put("orderId", orderId);
				data.put("shipperId", shipperId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Unlike most cases, the receipt result takes its reason code, message, id and amount
			// from the response itself.
			controller
					.setObjectOfResultData(
							"6",
							true,
							controller
									.getJsonValue(data, "responseCode"),
							controller
									.getJsonValue(data, "message"),
							controller
									.getJsonValue(data, "transactionId"),
							controller.getJsonValue(data, "amount"), data);
			break;
		case RECEIPT:
			try {
				data.put("orderId", orderId);
				data.put("shipperId", shipperId);
				if (controller.getDefaultPost().equals(PostType.CBWP)
						|| controller.getDefaultPost().equals(PostType.PWCB)) {
					data.put("cashBack", controller.getCashbackAmount());
					data.put("amount", controller.getAmount());
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			data.remove("sessionId");
			data.remove("DES3Key");
			controller.setObjectOfResultData("5", false, "MD29",
					controller.getHashmap("MD29"),"","" ,null);
			break;

		case PAY_BY_LINK:

			// The message names the number stored by sendSMSPay, e.g. "...sent successfully to
			// 9000000000.".
			controller.setObjectOfResultData("10 Payby link", true, "NA","SMS/Email has been sent successfully to "
							+ controller.getMobileno() + ".",
					controller.getTransactionId(), "", data);
			break;
        }
	}

	/**
	 * Helper method for onSuccess method
	 */

	private void checkDefaultPostType() {
		// Runs after sign-in. For SALE, PRE_AUTH, CBWP and PWCB it either posts the invoice check
		// or picks a reader; every other default type is simply posted.
		try {
			if (controller.getDefaultPost().equals(PostType.SALE)
					|| controller.getDefaultPost().equals(PostType.PRE_AUTH)
					|| controller.getDefaultPost().equals(PostType.CBWP)
					|| controller.getDefaultPost().equals(PostType.PWCB)) {
				if (checkInvoice()) {
					performInvoiceCheck();
				} else if (controller.getCommunicationMode().toLowerCase()
						.equalsIgnoreCase("usb")
						|| controller.getCommunicationMode().toLowerCase()
								.equalsIgnoreCase("serial")) {
					onItemClick(null);
				} else
					setList(getBondedEMVDevices());

			} else
				controller.post(controller.getDefaultPost(), "Please wait&#8230;");
		} catch (Exception e) {
			new ReaderException(e, " check default post type", controller);
		}
	}

	private void performInvoiceCheck() {
		// Sent through the static instance; the response returns as CHECK_INVOICE in onSuccess or
		// onFailure.
		rennetix.post(PostType.CHECK_INVOICE, "Processing...");
	}

	protected String getCommunicationMode() {
		return communicationMode;
	}

	/**
	 * Chooses a reader without showing a list. A null mode, or two or more readers, gives an MD15
	 * failure; zero readers give MD16; USB and serial skip the set entirely.
	 */
	protected void setList(Set<BluetoothDevice> pairedDevices) {
		try {
			if (controller.getCommunicationMode() == null) {
				controller
						.setObjectOfResultData(
								"14",
								false,
								"MD15",
								controller.getHashmap("MD15"),"00","00" ,null);
				return;
			}
			if (controller.getCommunicationMode().toLowerCase().equals("usb")
					|| controller.getCommunicationMode().toLowerCase()
							.equals("serial")) {
				onItemClick(null);
				return;
			}
			if (pairedDevices.size() == 1) {
				// With exactly one bonded reader, toArray()[0] is that reader and the transaction
				// starts on it at once.
				onItemClick(((BluetoothDevice) (pairedDevices.toArray())[0]));
				return;
			} else if (pairedDevices.size() == 0) {
				controller.setObjectOfResultData("13", false, "MD16",
						controller.getHashmap("MD16"),"00","00" ,null);
				return;
			} else {
				controller
						.setObjectOfResultData(
								"14",
								false,
								"MD15",
								controller.getHashmap("MD15"),"00","00",null);
				return;
			}
		} catch (Exception e) {
			new ReaderException(e, " setList", controller);
		}
	}

	private String[] names;
	Map<String, String> map;

	/**
	 * Fills the controller's container with one button per entry, either the controller's app list
	 * (pairedDevices null) or one per paired reader. A missing container gives an MD52 failure and
	 * builds nothing.
	 */
	protected void createList(final Set<BluetoothDevice> pairedDevices) {
		try {
			container = controller.getContainer();

			if (container == null) {

				controller.setObjectOfResultData("14", false, "MD52",
						controller.getHashmap("MD52"),"00","00" ,null);

				return;
			}
			// Removing old views first keeps a second call from stacking lists in the container.
			container.removeAllViews();
			container.setVisibility(View.VISIBLE);
			RelativeLayout baseLayout = new RelativeLayout(context);

			LinearLayout.LayoutParams llParams;

			LinearLayout listLayout = new LinearLayout(context);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			listLayout.setGravity(Gravity.CENTER);
			listLayout.setPadding(0, 10, 0, 10);

			llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llParams.setMargins(10, 5, 10, 5);
			if (pairedDevices == null) {
				names = controller.getAppList();
				Button listButton[] = new Button[names.length];
				for (int i = 0; i < names.length; i++) {
					listButton[i] = new Button(context);
					listButton[i].setText(names[i]);
					final int no = i;
					// Text colour comes from the controller, set by initializeSignatureView;
					// Color.parseColor throws on text it cannot parse, which the catch reports.
					listButton[i].setTextColor(Color.parseColor(controller
							.getColorForButton()));
					listButton[i].setBackgroundColor(Color.parseColor("#ffffff"));
					listButton[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click passes both the name and its index in getAppList order.
							listButtonClickEvent(names[no], no);
						}
					});
					listLayout.addView(listButton[i], llParams);
				}

			} else {
				deviceNames.clear();
				Iterator<BluetoothDevice> iter = pairedDevices.iterator();
				while (iter.hasNext()) {
					BluetoothDevice device = iter.next();
					deviceNames.add(device.getName());
				}
				// Button i opens position i of pairedDevices.toArray(), matching deviceNames only
				// while the set is unchanged between building the list and the click.
				for (int i = 0; i < pairedDevices.size(); i++) {
					Button listButton = new Button(context);
					listButton.setText(deviceNames.get(i));
					listButton
							.setBackgroundColor(Color.parseColor(colorForButtons));
					final int no = i;
					listButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick((BluetoothDevice) pairedDevices.toArray()[no]);
							// The list is hidden after the transaction starts on the chosen
							// reader.
							container.setVisibility(View.GONE);
						}
					});
					listLayout.addView(listButton, llParams);
				}

			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			baseLayout.addView(listLayout, params);

			container.addView(baseLayout,
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

		} catch (Exception e) {
			new ReaderException(e, " create list", controller);
		}

	}

	/**
	 * "Current", "Saving" and "Checking" (any case) store the account type in the transaction map
	 * and resume the transaction; any other name is an app choice handled by handleEMV with its
	 * index.
	 */
	protected void listButtonClickEvent(String buttonName, int index) {
		TRACE.i("-------listButtonClickEvent-------" + buttonName);

		switch (buttonName.toUpperCase()) {
		case "CURRENT":
			controller.setCommand("Processing...");
			container.setVisibility(View.GONE);
			map = controller.getTranscationMap();
			map.put(ACCOUNT_SELECTION, "current");
			controller.setTranscationMap(map);
			// USB mode or a QPOS or MPOS device type continues through handlevalidTranscation with
			// the updated map; other setups go through handleTransaction.
			if((getCommunicationMode()!=null && getCommunicationMode().toLowerCase()
					.equals("usb")) || "QPOS".equalsIgnoreCase(controller.getDeviceType()) || "MPOS".equalsIgnoreCase(controller.getDeviceType())){
				controller.handlevalidTranscation(map);
				}else
					controller.handleTransaction();
			return;
		case "SAVING":
			controller.setCommand("Processing...");
			container.setVisibility(View.GONE);
			map = controller.getTranscationMap();
			map.put(ACCOUNT_SELECTION, "saving");
			controller.setTranscationMap(map);
			if((getCommunicationMode()!=null && getCommunicationMode().toLowerCase()
					.equals("usb")) || "QPOS".equalsIgnoreCase(controller.getDeviceType()) || "MPOS".equalsIgnoreCase(controller.getDeviceType())){
				controller.handlevalidTranscation(map);
				}else
					controller.handleTransaction();
			return;
		case "CHECKING":
			controller.setCommand("Processing...");
			container.setVisibility(View.GONE);
			map = controller.getTranscationMap();
			map.put(ACCOUNT_SELECTION, "checking");
			controller.setTranscationMap(map);
			if((getCommunicationMode()!=null && getCommunicationMode().toLowerCase()
					.equals("usb")) || "QPOS".equalsIgnoreCase(controller.getDeviceType()) || "MPOS".equalsIgnoreCase(controller.getDeviceType())){
				controller.handlevalidTranscation(map);
				}else
					controller.handleTransaction();
			return;
		default:
			break;
		}

		// For app names the index is the button's position in the list built by createList.
		controller.handleEMV(index);
		container.setVisibility(View.GONE);
	}

	private void onItemClick(BluetoothDevice device) {
		doTransaction(device);
	}

	/**
	 * Returns only bonded devices whose name starts with one of the three prefixes.
	 * Hardware without Bluetooth (no default adapter) has none, and a device without a name is
	 * skipped.
	 */
	protected Set<BluetoothDevice> getBondedEMVDevices() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedDevices = btAdapter == null ? new HashSet<BluetoothDevice>() : btAdapter.getBondedDevices();

		Set<BluetoothDevice> emvDevices = new HashSet<BluetoothDevice>();

		Iterator<BluetoothDevice> iter = bondedDevices.iterator();
		while (iter.hasNext()) {
			BluetoothDevice device = iter.next();
			// The third prefix includes a trailing space, so a name must continue with a space
			// after that word to match.
			if (device.getName() != null && (device.getName().startsWith("MPOS")
					|| device.getName().startsWith("QPOS")
					|| device.getName().startsWith("Rennetix "))){
				emvDevices.add(device);
			}
		}
		return emvDevices;
	}

	/**
	 * Returns null for null data, and for a missing key, since JSONObject.getString then throws
	 * JSONException, which is passed to ReaderException.
	 */
	String getJsonResponseString(JSONObject data, String key) {
		String value = null;
		try {
			if (data != null)
				value = data.getString(key);
		} catch (Exception e) {
			new ReaderException(e, " getJsonResponseString", controller);
		}
		return value;

	}

	@Override
	public void onFailure(JSONObject data, ConnectionManager.PostType type) {
		try {
			if (data == null) {
				controller.setObjectOfResultData("15", false, "MD09",
						controller.getHashmap("MD09"),null,null,null);
				return;
			}
			switch (type) {

			case SALE:
			case PWCB:
			case CBWP:
				// Hides a pad or device list still on screen before the failure is reported.
				if (container != null) {
					if (container.getVisibility() == View.VISIBLE) {
						container.setVisibility(View.GONE);
					}
				}
				try {
					// Failed sales still carry the caller's order and shipper ids back.
					data.put("orderId", orderId);
					data.put("shipperId", shipperId);
					data.remove("sessionId");
					data.remove("DES3Key");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				controller
						.setObjectOfResultData(
								"21",
								false,
								controller
										.getJsonValue(data, "responseCode"),
								controller
										.getJsonValue(data, "message"),
								controller.getTransactionId(),
								controller.getJsonValue(data, "amount"), data);
				break;
			case TRANSACTION_RECEIPT:
				if (container != null) {
					if (container.getVisibility() == View.VISIBLE) {
						container.setVisibility(View.GONE);
					}
				}

				data.remove("DES3Key");
				data.remove("sessionId");
				controller.setObjectOfResultData("19", false, controller
						.getJsonValue(data, "responseCode"),
						controller.getJsonValue(data, "message"), controller
								.getJsonValue(data, "transactionId"), "", data);
				break;
			case RECEIPT:
				data.remove("DES3Key");
				data.remove("sessionId");
				// A failed RECEIPT is reported with result value true and the response's own code
				// and message.
				controller
						.setObjectOfResultData(
								"18",
								true,
								controller
										.getJsonValue(data, "responseCode"),
								controller
										.getJsonValue(data, "message"),
								controller.getJsonValue(data, "transactionId"),
								controller.getJsonValue(data, "amount"), data);
				break;
			case TIP:
				data.remove("sessionId");
				data.remove("DES3Key");

				controller.setObjectOfResultData("7", false,
						controller.getJsonValue(data, "responseCode"),
						controller.getJsonValue(data, "message"),
						controller.getTransactionId(),
						controller.getTipAmount(), data);
				break;
			case CHECK_INVOICE:
				data.remove("DES3Key");
				data.remove("sessionId");
				String str = controller.getJsonValue(data, "message");
				// Only this exact message text gives failure "16" with no payload; any other
				// invoice check failure is reported as result "17" with value true.
				if (str.equals("Error report. Please contact rennetix")) {
					controller.setObjectOfResultData("16", false,
							"MD14",str,
							controller.getJsonValue(data, "transactionId"),
							controller.getJsonValue(data, "amount"), null);
				} else {
					// The server message is dropped so the reason is the controller's MD14 text.
					data.remove("message");
					controller.setObjectOfResultData(
							"17",
							true,
							"MD14",
							controller.getHashmap("MD14"),
							controller.getJsonValue(data, "transactionId"),
							controller.getJsonValue(data, "amount"), data);
				}
				break;

			case SETTLEMENT:
				data.remove("sessionId");
				data.remove("DES3Key");
				controller.setObjectOfResultData("7", false,
						controller.getJsonValue(data, "responseCode"),
						controller.getJsonValue(data, "message"), "NA", "NA", data);

				break;
			case SI:
				if (container != null) {
					if (container.getVisibility() == View.VISIBLE) {
						container.setVisibility(View.GONE);
					}
				}
				// SI failures hide the container and report MD01 with no payload.
				controller.setObjectOfResultData("20", false, "MD01",
						controller.getHashmap("MD01"),null,"",null);
				break;
			default:
				data.remove("sessionId");
				data.remove("DES3Key");
				controller
						.setObjectOfResultData(
								"21",
								false,
								controller
										.getJsonValue(data, "responseCode"),
								controller
										.getJsonValue(data, "message"),
								controller.getTransactionId(),
								controller.getJsonValue(data, "amount"), data);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			new ReaderException(e, " onFailure ", controller);
		}
	}

	protected void getMetaData(String invoiceNo) {
		controller.setDescription(invoiceNo);
		controller.post(PostType.RECEIPT, "Please wait&#8230;");
	}

	public void setMobileno(String mobileno) {
		controller.setMobileno(mobileno);
	}

	FrameLayout container;
	private Button btnContinue;
	private Button btnClear;
	private String footerColor, colorForButtons;

	/**
	 * Works in two modes. With a container reference it stores the container, sets colours and
	 * hands both to the controller, building nothing. With null it builds the signature pad on the
	 * UI thread in the container from an earlier call, so a call with a container must come first.
	 */
	protected void initializeSignatureView(
			final WeakReference<FrameLayout> weakContainer, String primaryColor,
			String secondaryColor) {
		TRACE.i("Signature view used---------------------" + (weakContainer!=null ? weakContainer.get() : "Null"));
		try {
			setInitialiseSignatureFlag(true);

			if (weakContainer != null) {
				container = weakContainer.get();
				controller.setContainer(container);

				// Blank colours fall back to the two defaults; a null colour makes trim throw,
				// which the catch reports.
				colorForButtons = (primaryColor.trim().equals("")) ? "#55004A"
						: primaryColor;
				footerColor = (secondaryColor.trim().equals("")) ? "#750F5A" : secondaryColor;

				controller.setColorForButton(colorForButtons);
			} else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						container.setVisibility(View.VISIBLE);
						// Clearing the old signature keeps a previous capture from being encoded
						// for this transaction.
						signature = null;
						TRACE.i("Signature view initiated---------------------");
						mSig = new MSignature(context);
						mSig.requestFocus();

						mSig.setVisibility(View.VISIBLE);
						mSig.setBackgroundColor(Color.WHITE);
						mSig.registerOnSignatureListener(Rennetix.this);
						btnContinue = new Button(context);

						btnContinue.setText("Continue");
						btnContinue.setPadding(10, 10, 10, 10);
						btnContinue.setBackgroundColor(Color
								.parseColor(colorForButtons));
						btnContinue.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Taps are ignored until the pad reports a signature. The drawing
								// cache must be on before it is read, and the pad is cleared only
								// after the bytes are captured.
								if (isSignatureDone) {
									controller.sendMsg(1012);
									container.setVisibility(View.GONE);
									clearResourceMap();
									isSignature();
									mSig.setDrawingCacheEnabled(true);
									setSignatureByteArray(getSignatureAsByteArray());
									post(PostType.UPDATE_TC, "Processing...");
									mSig.clear();
									TRACE.i("Signature done---------------------");
								}
							}

							// Copies the pad's drawing cache into a new bitmap and encodes it as
							// PNG; PNG is lossless, so the quality argument 0 has no effect.
							private byte[] getSignatureAsByteArray(){
								ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
								Bitmap bitmap = Bitmap.createBitmap(mSig.getDrawingCache());
								bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
								return byteArrayOutputStream.toByteArray();
							}
						});
						btnClear = new Button(context);
						btnClear.setText("Clear");
						btnClear.setBackgroundColor(Color
								.parseColor(colorForButtons));
						btnClear.setPadding(10, 10, 10, 10);
						btnClear.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Pressing shows the secondary colour and wipes the pad; releasing
								// restores the primary colour. Returning false leaves the event
								// unconsumed.
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN: {
									btnClear.setBackgroundColor(Color
											.parseColor(footerColor));
									mSig.clear();
									break;
								}
								case MotionEvent.ACTION_UP: {
									btnClear.setBackgroundColor(Color
											.parseColor(colorForButtons));
									break;
								}
								}
								return false;
							}
						});
						RelativeLayout.LayoutParams checkParams;

						RelativeLayout baseLayout = new RelativeLayout(context);

						LinearLayout.LayoutParams llParams;

						LinearLayout checkholderLayout = new LinearLayout(
								context);
						checkholderLayout.setBackgroundColor(Color
								.parseColor(footerColor));
						checkholderLayout.setOrientation(LinearLayout.HORIZONTAL);
						checkholderLayout.setGravity(Gravity.RIGHT);
						checkholderLayout.setPadding(0, 15, 0, 15);

						llParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						llParams.setMargins(0, 0, 10, 0);

						checkholderLayout.addView(btnClear, llParams);

						checkholderLayout.addView(btnContinue, llParams);
						checkParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						checkParams
								.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						checkParams.addRule(RelativeLayout.BELOW, mSig.getId());

						RelativeLayout.LayoutParams viewPaysParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);

						// The pad fills the layout, with the button bar added after it and aligned
						// to the bottom.
						baseLayout.addView(mSig, viewPaysParams);

						baseLayout.addView(checkholderLayout, checkParams);
						container.addView(
								baseLayout,
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
					}
				});
		} catch (Exception e) {
			new ReaderException(e, " initializeSignatureView()", controller);
		}
	}

	@Override
	public void onSignature(boolean isSignatureDone) {
		// Called by MSignature; the value gates the Continue button.
		this.isSignatureDone = isSignatureDone;
	}

	protected void doVoid(String transactionID) {
		controller.setDefaultPost(PostType.VOID);
		controller.setTransactionId(transactionID);
		controller.post(PostType.VOID, "Please wait&#8230;");
	}

	protected void doSettlement() {
		controller.setDefaultPost(PostType.SETTLEMENT);
		controller.post(PostType.SETTLEMENT, "Settling&#8230;");
	}

	byte[] signature;

	/**
	 * The phone number stays on the controller, and the SMS case in onSuccess repeats it in its
	 * message.
	 */
	public void sendSMS(Long transactionID, String phno) {

		controller.setTransactionId(String.valueOf(transactionID));
		controller.setPhoneNumber(phno);
		controller.setDefaultPost(PostType.SMS);
		controller.post(PostType.SMS, "Sending SMS&#8230;");

	}

	public void sendEmail(String transactionID, String email) {

		controller.setDefaultPost(PostType.EMAIL);
		controller.setTransactionId(transactionID);
		controller.setEmail(email);

		controller.post(PostType.EMAIL, "Sending Email&#8230;");

	}

	protected void setObjectOfResultData(String resultStatus,
			Boolean resultValue, String reasonCode, String reason,
			String transactionId, String transactionAmount, JSONObject data) {

		controller.setObjectOfResultData(resultStatus, resultValue, reasonCode,
				reason, transactionId, transactionAmount, data);
	}

	protected boolean loginStatus() {
		return controller.loginStatus();
	}

	public void setCardCheck(boolean isCardCheck) {
		controller.setCardCheck(isCardCheck);
	}

	public void setAmount(Double amount) {
		controller.setAmount(paisa2Rupee(amount));
	}

	/*************************************************************************
	 * account Selection view
	 **********************************************/

	protected void accountView() {
		try {
			RelativeLayout baseLayout = new RelativeLayout(context);

			LinearLayout.LayoutParams llParams;

			LinearLayout listLayout = new LinearLayout(context);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			listLayout.setGravity(Gravity.CENTER);
			listLayout.setPadding(0, 10, 0, 10);

			llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llParams.setMargins(10, 5, 10, 5);

			String[] strings = { "Saving", "Current", "Checking" };

			final Button listButton1 = new Button(context);
			listButton1.setText(strings[0]);
			listButton1.setBackgroundColor(Color.parseColor("#55004A"));
			listButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					container.setVisibility(View.GONE);
				}
			});

			final Button listButton2 = new Button(context);
			listButton2.setText(strings[1]);
			listButton2.setBackgroundColor(Color.parseColor("#55004A"));
			listButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					container.setVisibility(View.GONE);
				}
			});

			final Button listButton3 = new Button(context);
			listButton3.setText(strings[2]);
			listButton3.setBackgroundColor(Color.parseColor("#55004A"));
			listButton3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					container.setVisibility(View.GONE);
				}
			});

			listLayout.addView(listButton1, llParams);
			listLayout.addView(listButton2, llParams);
			listLayout.addView(listButton3, llParams);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			baseLayout.addView(listLayout, layoutParams);

			container.addView(baseLayout, FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			new ReaderException(e, " accountView", controller);
		}
	}

	protected boolean isKeyAvailable() {
		return controller.isKeyAvailable();
	}

	protected void doHandShake() {
		controller.doHandShake();
	}

	protected void setDefaultPost(PostType post) {
		controller.setDefaultPost(post);
	}

	protected void setNoOfTransactions(String noOfTransactions) {
		controller.setId(noOfTransactions);
	}

	protected void setTipAmount(Double amount) {
		controller.setTipAmount(paisa2Rupee(amount));
	}

	protected void setTransactionId(String transactionId) {
		controller.setTransactionId(transactionId);
	}

	public String getBankId() {
		return controller.getBankId();
	}

	public void setBankId(String bankId) {
		controller.setBankId(bankId);
	}

	protected void setDescription(String invoiceNo) {
		controller.setDescription(invoiceNo);
	}

	protected void checkLogin() {
		controller.checkLogin();
	}

	protected void setSleepTime(int timeSecs) {
		controller.setSleepTime(timeSecs);
	}

	public void setEmail(String email) {
		controller.setEmail(email);
	}

	public void setPhoneNumber(String phoneNumber) {
		controller.setPhoneNumber(phoneNumber);
	}

	/**
	 * Ignores cmd and sends the controller the same message the pad's Continue button sends.
	 */
	public void onCommand(String cmd) {
		controller.sendMsg(1012);

	}

	public void setActivityForJUNO(Activity activity) {
		controller.setActivityForJUNO(activity);
	}

	/**
	 * The final amount and the id of the earlier transaction go to the controller before
	 * SALE_COMPLETE is posted.
	 */
	public void doSaleComplete(Double amount, String transactionId) {
		controller.setAmount(paisa2Rupee(amount));
		controller.setTransactionId(transactionId);
		controller.setDefaultPost(PostType.SALE_COMPLETE);
		controller.post(PostType.SALE_COMPLETE, "Please wait&#8230;");
	}

	public void callToLOGON() {
		controller.setDefaultPost(PostType.LOGON);

		controller.post(PostType.LOGON, "Please wait&#8230;");
	}

	public void callToTMK_DOWNLOAD() {
		controller.setDefaultPost(PostType.TMK_DOWNLOAD);
		controller.post(PostType.TMK_DOWNLOAD, "Please wait&#8230;");
	}

	public void getLatlong() {
		controller.setDefaultPost(PostType.LOCATION);
		controller.getLocation();
	}

	/**
	 * Sets amount, description, static flag and phone number, then either generates the QR through
	 * generateQR when saved QR data exists (anything but "NA") or fetches it with a BHARAT_QR
	 * post.
	 */
	public void generateQrCode(Double qrAmount, String desc,
			String mobileNumber, boolean isStaticflag) {
		controller.setAmount(paisa2Rupee(qrAmount));
		controller.setDescription(desc);
		controller.setIsStatic(isStaticflag);
		controller.setPhoneNumber(mobileNumber);
		controller.setDefaultPost(PostType.BHARAT_QR);
		
		if(!SaveSharedPreference.getBharatQR_Data(controller.getActiveActivity()).equalsIgnoreCase("NA")){
			controller.explicitCallForBharatQR(true);
			controller.setCommand("Processing...");
			controller.generateQR();
		}else{
			controller.explicitCallForBharatQR(true);
			controller.post(PostType.BHARAT_QR, "Processing...");
		}
	}
	
	public void checkBharatQRStatus(String transactionID){
		controller.setTransactionId(transactionID);
		controller.setDefaultPost(PostType.BHARAT_QR_CHECK_STATUS);
		controller.post(PostType.BHARAT_QR_CHECK_STATUS, "Processing...");
		
	}

	/**
	 * Kept with the controller's flag, which onSuccess reads.
	 */
	boolean isStaticflag;

	public void setIsStatic(boolean isStaticflag) {
		this.isStaticflag = isStaticflag;
		controller.setIsStatic(isStaticflag);

	}

	public boolean isStatic() {

		return this.isStaticflag;
	}

	/**
	 * The number given here appears in the PAY_BY_LINK success message in onSuccess.
	 */
	public void sendSMSPay(String moNumber, Double amount, String desc) {
		controller.setAmount(paisa2Rupee(amount));
		controller.setDescription(desc);
		controller.setMobileno(moNumber);
		controller.setDefaultPost(PostType.PAY_BY_LINK);
		controller.post(PostType.PAY_BY_LINK, "Please wait&#8230;");
	}

	public void setMap() {
		controller.setMap();
	}

	public String getHashmap(String key) {
		return controller.getHashmap(key);
	}

}
