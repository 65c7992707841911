package com.rennetix.lib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.widget.FrameLayout;

import com.gardazo.xpos.ByteUtil;
import com.gardazo.xpos.Packet;
import com.gardazo.xpos.VPosBase;
import com.gardazo.xpos.VPosBluetoothManager;
import com.gardazo.xpos.VPosUsbOtg;
import com.rennetix.lib.ConnectionManager.PostType;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's one controller: it holds the fields of the job under way, the session with the
 * gateway, the messages, and the card reader's trade, and hands every result to the app.
 */
public class Controller {
	/** Decrypts the base URL setting. */
	private static final String URL_KEY = "303030303030303030303030303030303030303030303030";
	/** Default preference under which the app stores its gateway's address, encrypted with URL_KEY. */
	static final String PREF_BASE_URL = "baseUrl";

	static Controller instance;

	private Context activeActivity;
	private Context activity;
	private Activity activityForJUNO;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ConnectionManager connectionManager;
	private final Map<String, String> messages = new HashMap<String, String>();
	private MosResponseListener successListener;
	private TransactionResult transactionResult;

	SharedPreferences sharedpreferences;
	boolean deleteSharedPreferences;
	boolean isSignature;

	// session
	private String userName, pin, deviceId, result, sessionKey;
	private KeyPair keyPair;
	private boolean loggedIn;
	private SecretKey signatureKey;
	private double latitude, longitude;

	// the job under way
	private PostType defaultPost;
	private ResponseType type;
	private JSONObject jsonObject;
	private String amount, cashbackAmount = "0.00", tipAmount = "0.00", transactionId = "NA";
	private String description, nameCash, nameCheque, customerMobile, customerEmail, merchantRef1, invoiceDate;
	private String communicationMode, id, email, phoneNumber, mobileno, bankId, command;
	private boolean invoiceCheck, isStatic, explicitBharatQR, cardCheck, enableTip;
	private final Map<String, Boolean> responseFlags = new HashMap<String, Boolean>();
	private String validationTime, validationAmount, validationCardNumber;

	// card reader
	private final Map<String, String> transactionMap = new HashMap<String, String>();
	private final ExecutorService readerThread = Executors.newSingleThreadExecutor();
	private VPosBase pos;
	private String deviceType, serialNumber = "", terminalTxnResult = "";
	private String tgName = "NA";
	private boolean ispinVerified, readerTrade, debitOnlySale;
	private int sleepTime = 60;
	private String[] appList;
	/** An approved card answer kept back until the reader's TC has gone up (UPDATE_TC). */
	private JSONObject heldAnswer;
	private PostType heldPost;

	// signature
	private FrameLayout container;
	private String colorForButton;
	private byte[] signatureByteArray;

	private Controller(Context context) {
		activeActivity = context;
		sharedpreferences = context.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
		connectionManager = new ConnectionManager(this);
	}

	public static Controller getInstance(Context context) {
		if (instance == null) {
			instance = new Controller(context);
		}
		return instance;
	}

	public static Controller initInstance(Activity activity) {
		return getInstance(activity);
	}

	/*************************** host, listeners, results, messages ***************************/

	public void setActiveActivity(Context context) {
		activeActivity = context;
	}

	public Context getActiveActivity() {
		return activeActivity;
	}

	public void setActivity(Context context) {
		activity = context;
	}

	public void setActivityForJUNO(Activity activity) {
		activityForJUNO = activity;
	}

	public void setMap() {
		messages.put("MD01", "Your session has expired. Please log in again.");
		messages.put("MD02", "Please give the user name for a usb or serial card reader.");
		messages.put("MD09", "The request failed. Please try again.");
		messages.put("MD13", "No transaction id was given.");
		messages.put("MD14", "This invoice number has been used already.");
		messages.put("MD15", "More than one card reader is paired. Please keep one.");
		messages.put("MD16", "No card reader is paired.");
		messages.put("MD17", "No network connection. Please check your internet connectivity.");
		messages.put("MD23", "Transaction declined.");
		messages.put("MD29", "No transaction was found for this invoice.");
		messages.put("MD34", "Something went wrong. Please try again.");
		messages.put("MD37", "This card needs a signature, but no signature view was set.");
		messages.put("MD40", "Please grant the permission ");
		messages.put("MD41", "No container was set for the payment views.");
		messages.put("MD42", "The answer was lost. Please check Transaction History for the transaction status.");
		messages.put("MD49", "Please give an order id.");
		messages.put("MD50", "The answer could not be read.");
		messages.put("MD52", "No container was set for the choice.");
	}

	public String getHashmap(String code) {
		return messages.get(code);
	}

	public void successListener(MosResponseListener listener) {
		successListener = listener;
	}

	public void resultSuccListener(TransactionResult transactionResult) {
		this.transactionResult = transactionResult;
	}

	/**
	 * Builds the result and hands it to the app's TransactionResult on the main thread.
	 */
	public void setObjectOfResultData(String resultStatus, Boolean resultValue, String reasonCode,
			String reason, String transactionId, String transactionAmount, JSONObject data) {
		final ResultData resultData = new ResultData(resultStatus, resultValue, reasonCode, reason,
				transactionId, transactionAmount, data);
		TRACE.i("result " + resultStatus + " " + resultValue + " " + reasonCode);
		if (transactionResult == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			transactionResult.onTransactionResult(resultData);
		} else {
			mainHandler.post(() -> transactionResult.onTransactionResult(resultData));
		}
	}

	public void writeJunoLog(String text) {
		TRACE.writeJunoLog(text);
	}

	public String getVersionCode() {
		return "1";
	}

	/*************************** session, handshake, login ***************************/

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}

	public String getuserID() {
		return connectionManager.getUserId();
	}

	public String getSessionID() {
		return connectionManager.getSessionId();
	}

	public boolean isKeyAvailable() {
		return sessionKey != null;
	}

	/** True while a login is needed. */
	public boolean loginStatus() {
		return !loggedIn;
	}

	/** Posts HAND_SHAKE with a fresh RSA key, whose public half carries the session key back. */
	public void doHandShake() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (Exception e) {
			new ReaderException(e, " doHandShake", this);
			return;
		}
		sessionKey = null;
		loggedIn = false;
		post(PostType.HAND_SHAKE, "Please wait&#8230;");
	}

	public void checkHandShake() {
		if (isKeyAvailable()) {
			doLogin();
		} else {
			doHandShake();
		}
	}

	public void doLogin() {
		post(PostType.SIGN_IN, "Please wait&#8230;");
	}

	public void checkLogin() {
		doLogin();
	}

	public void deleteSharedPreferences() {
		sharedpreferences.edit().clear().commit();
	}

	public void clearTransactionData() {
		transactionMap.clear();
		transactionId = "NA";
		tipAmount = "0.00";
		signatureByteArray = null;
		heldAnswer = null;
		readerTrade = false;
	}

	/** Recovers the session key (DES3Key, RSA-encrypted) from the handshake answer; null if it can't. */
	public JSONObject decryptHandShakeResponse(String answer) {
		try {
			JSONObject json = new JSONObject(answer);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] key = rsa.doFinal(android.util.Base64.decode(json.getString("DES3Key"), android.util.Base64.NO_WRAP));
			sessionKey = ByteUtil.byteArray2Hex(key);
			json.remove("DES3Key");
			return json;
		} catch (Exception e) {
			return null;
		}
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/** The session key is kept: the flow that needed it goes on with the login. */
	public void handleHandShakeResponse(JSONObject json, PostType postType, ResponseType responseType) {
		type = responseType;
		doLogin();
	}

	public String getKey() {
		return URL_KEY;
	}

	public String getBaseUrl() {
		return SaveSharedPreference.getSharedPreferences(activeActivity).getString(PREF_BASE_URL, "");
	}

	public String encryptRequest(String request) {
		return DES3ede.ED(sessionKey, request);
	}

	/** Decrypts an answer and keeps it as the latest; null when it can't be read. */
	public JSONObject decryptResponse(String answer) {
		try {
			jsonObject = new JSONObject(DES3ede.DD(sessionKey, answer));
		} catch (Exception e) {
			jsonObject = null;
		}
		return jsonObject;
	}

	public void setSignatureKey(SecretKey signatureKey) {
		this.signatureKey = signatureKey;
	}

	/*************************** request fields ***************************/

	public String getImeiNumber() {
		return Settings.Secure.getString(activeActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getOsId() {
		return "Android";
	}

	public String getApplicationId() {
		return activeActivity.getPackageName();
	}

	public String getSimNumber() {
		return ((TelephonyManager) activeActivity.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	/** The RSA public exponent, hex; sent as exponent=. */
	public String getPublicExponent() {
		return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(16);
	}

	/** The RSA modulus, hex; sent as modulus=. */
	public String getModulus() {
		return ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16);
	}

	public String getMake() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getAppVersion() {
		try {
			return activeActivity.getPackageManager().getPackageInfo(activeActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "NA";
		}
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getLatitude() {
		return String.valueOf(latitude);
	}

	public String getLongitude() {
		return String.valueOf(longitude);
	}

	/** Reads the device's position, keeps it for every request and reports it to the app. */
	public void getLocation() {
		Location location = Rennetix.rennetix.getLocation();
		if (location == null) {
			setObjectOfResultData("location", false, "NA", "The position is not known.", "", "", null);
			return;
		}
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		try {
			setObjectOfResultData("location", true, "NA", getLatitude() + "," + getLongitude(), "", "",
					new JSONObject().put("latitude", latitude).put("longitude", longitude));
		} catch (JSONException e) {
			new ReaderException(e, " getLocation", this);
		}
	}

	/*************************** transaction fields ***************************/

	public void setDefaultPost(PostType defaultPost) {
		this.defaultPost = defaultPost;
	}

	public PostType getDefaultPost() {
		return defaultPost;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}

	public void setCashbackAmount(String cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	public String getCashbackAmount() {
		return cashbackAmount;
	}

	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setNameCash(String nameCash) {
		this.nameCash = nameCash;
	}

	public String getNameCash() {
		return nameCash;
	}

	public void setNameCheque(String nameCheque) {
		this.nameCheque = nameCheque;
	}

	public String getNameCheque() {
		return nameCheque;
	}

	public void setCustomerMobile(String customerMobile) {
		this.customerMobile = customerMobile;
	}

	public String getCustomerMobile() {
		return customerMobile;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public void setMerchantRef1(String merchantRef1) {
		this.merchantRef1 = merchantRef1;
	}

	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public void setInvoiceCheck(boolean invoiceCheck) {
		this.invoiceCheck = invoiceCheck;
	}

	public boolean getInvoiceCheck() {
		return invoiceCheck;
	}

	public void setCommunicationMode(String communicationMode) {
		this.communicationMode = communicationMode;
	}

	public String getCommunicationMode() {
		return communicationMode;
	}

	/** Unknown request types are sales, as in Rennetix.startPayment. */
	public void intializeActivityType(String requestType) {
		ActivityType activityType = ActivityType.SALE;
		for (ActivityType each : ActivityType.values()) {
			if (each.name().equals(requestType)) {
				activityType = each;
			}
		}
		Rennetix.rennetix.setType(activityType);
	}

	public void setResponseFlag(String name, boolean value) {
		responseFlags.put(name, value);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setMobileno(String mobileno) {
		this.mobileno = mobileno;
	}

	public String getMobileno() {
		return mobileno;
	}

	public boolean isValidMobile(String text) {
		return text != null && text.matches("\\+?\\d{10,13}");
	}

	public boolean isValidMail(String text) {
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public void setIsStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public boolean isStatic() {
		return isStatic;
	}

	/** Marks the QR as asked for by the app. */
	public void explicitCallForBharatQR(boolean explicit) {
		explicitBharatQR = explicit;
	}

	/**
	 * Builds the QR from the QR fields stored earlier and this call's amount and description, and
	 * reports it as a gateway QR is reported, with no request.
	 */
	public void generateQR() {
		try {
			JSONObject qr = new JSONObject(SaveSharedPreference.getBharatQR_Data(activeActivity));
			qr.put("amount", isStatic ? "00" : amount);
			qr.put("description", description);
			qr.put("qrString", qrString(qr));
			transactionId = "NA";
			successListener.onSuccess(qr, PostType.BHARAT_QR);
		} catch (JSONException e) {
			new ReaderException(e, " generateQR", this);
		}
	}

	/** The QR's text: the payee's fields and, for a dynamic QR, the amount and description. */
	private String qrString(JSONObject qr) {
		String text = "upi://pay?pa=" + qr.optString("merchantVPA") + "&pn=" + qr.optString("merchantName")
				+ "&tr=" + qr.optString("transactionId");
		return isStatic ? text : text + "&am=" + amount + "&tn=" + description;
	}

	public void setCardCheck(boolean cardCheck) {
		this.cardCheck = cardCheck;
	}

	public void setSleepTime(int seconds) {
		sleepTime = seconds;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getBankId() {
		return bankId;
	}

	public boolean getEnableTip() {
		return enableTip;
	}

	public void setTransactionValidationTimer(String dateTime, String amount, String cardNumber) {
		validationTime = dateTime;
		validationAmount = amount;
		validationCardNumber = cardNumber;
	}

	/** The value as text; "" when the key or the object is missing. */
	public String getJsonValue(JSONObject data, String key) {
		return data == null ? "" : data.optString(key);
	}

	public boolean isConnected() {
		NetworkInfo network = ((ConnectivityManager) activeActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/*************************** card reader and EMV ***************************/

	public Map<String, String> getTranscationMap() {
		return transactionMap;
	}

	/** RequestHandler holds this map object, so the values are copied in. */
	public void setTranscationMap(Map<String, String> map) {
		if (map != transactionMap) {
			transactionMap.clear();
			transactionMap.putAll(map);
		}
	}

	public void clearTransactionMap() {
		transactionMap.clear();
	}

	public String getStringForHex(String hex) {
		return new String(ByteUtil.hex2ByteArray(hex), StandardCharsets.US_ASCII);
	}

	public void setIspinVerified(boolean ispinVerified) {
		this.ispinVerified = ispinVerified;
	}

	public boolean isIspinVerified() {
		return ispinVerified;
	}

	public boolean getDebitOnlySale() {
		return debitOnlySale;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getTgName() {
		return tgName;
	}

	public String getTerminalTxnResult() {
		return terminalTxnResult;
	}

	public Set<BluetoothDevice> getBondedEMVDevices() {
		return Rennetix.rennetix.getBondedEMVDevices();
	}

	/**
	 * Opens the link to the chosen reader (none for usb/serial) and starts the trade for this
	 * payment's amount.
	 */
	public void listItemClick(final BluetoothDevice device) {
		String name = device == null ? "QPOS" : device.getName();
		deviceType = name.startsWith("MPOS") ? "MPOS" : name.startsWith("QPOS") ? "QPOS" : "Rennetix";
		serialNumber = device == null ? "" : device.getAddress();
		readerThread.execute(() -> {
			if (device == null) {
				VPosUsbOtg.getInstance().setContext(activeActivity);
				pos = VPosUsbOtg.getInstance();
			} else {
				pos = VPosBluetoothManager.getInstance();
			}
			pos.setTimeout(sleepTime);
			if (!pos.open(device == null ? null : device.getAddress())) {
				setObjectOfResultData("listItemClick", false, "NA", "The card reader could not be connected.", "", amount, null);
				return;
			}
			transactionMap.clear();
			readerAnswer(exchange('T', "amount=" + amount + "|cashback=" + cashbackAmount + "|type=" + defaultPost
					+ "|cardCheck=" + (cardCheck ? 1 : 0)));
		});
	}

	/** Sends the chosen account to the reader. */
	public void handleTransaction() {
		readerThread.execute(() -> readerAnswer(exchange('C', transactionMap.get("accountType"))));
	}

	public void handlevalidTranscation(Map<String, String> map) {
		setTranscationMap(map);
		handleTransaction();
	}

	/** Sends the chosen EMV application to the reader. */
	public void handleEMV(final int index) {
		readerThread.execute(() -> readerAnswer(exchange('E', String.valueOf(index))));
	}

	public String[] getAppList() {
		return appList;
	}

	/** Shows the account choice as the list of buttons that listButtonClickEvent answers. */
	public void accountView(String[] names) {
		appList = names;
		mainHandler.post(() -> Rennetix.rennetix.createList(null));
	}

	/** Ends the trade: the choice shown in the container is hidden and the reader reset. */
	public void posReset() {
		mainHandler.post(() -> {
			if (container != null) {
				container.setVisibility(View.GONE);
			}
		});
		if (pos != null) {
			pos.write(VPosBase.frame('X', ""));
			pos.close();
		}
	}

	public void handleUserAbort() {
		posReset();
		setObjectOfResultData("handleUserAbort", false, "NA", "The transaction was cancelled.", "", amount, null);
	}

	public void sendOnlineFailure() {
		posReset();
		setObjectOfResultData("pinFailure", false, "NA", "PIN verification failed.", "", amount, null);
	}

	/** Writes a command to the reader and waits, at most the sleep time, for its answer. */
	private Packet exchange(char command, String data) {
		pos.setTimeout(sleepTime);
		pos.write(VPosBase.frame(command, data));
		return pos.toPacket(pos.read());
	}

	/** Acts on the reader's answer: a choice to show, a refusal, or the card's data to pay with. */
	private void readerAnswer(Packet answer) {
		if (answer == null) {
			setObjectOfResultData("reader", false, "NA", "The card reader did not answer.", "", amount, null);
			return;
		}
		switch (answer.command()) {
		case 'L':
			appList = answer.text().split(",");
			setCommand("Select App..");
			mainHandler.post(() -> Rennetix.rennetix.createList(null));
			break;
		case 'S':
			connectionManager.answer(defaultPost, "accountSelection");
			break;
		case 'D':
			try {
				jsonObject = new JSONObject().put("message", fields(answer.text()).get("message"));
			} catch (JSONException e) {
				new ReaderException(e, " declined", this);
			}
			posReset();
			connectionManager.answer(defaultPost, "declined");
			break;
		case 'P':
			connectionManager.answer(defaultPost, "pinFailure");
			break;
		default:
			transactionMap.putAll(fields(answer.text()));
			terminalTxnResult = transactionMap.get("terminalTxnResult");
			if (cardCheck) {
				posReset();
				try {
					setObjectOfResultData("cardNumber", true, "NA", transactionMap.get("cardNumber"), "", amount,
							new JSONObject().put("cardNumber", transactionMap.get("cardNumber")));
				} catch (JSONException e) {
					new ReaderException(e, " card check", this);
				}
				return;
			}
			mainHandler.post(() -> {
				readerTrade = true;
				post(defaultPost, "Processing...");
			});
		}
	}

	private static Map<String, String> fields(String text) {
		Map<String, String> map = new HashMap<String, String>();
		for (String field : text.split("\\|")) {
			int equals = field.indexOf('=');
			if (equals > 0) {
				map.put(field.substring(0, equals), field.substring(equals + 1));
			}
		}
		return map;
	}

	/**
	 * On the gateway's answer to a card payment, tells the reader the outcome and keeps the TC it
	 * gives back, which goes up as UPDATE_TC (for a signed sale, once it is signed).
	 */
	public void fireUpdateTc() {
		PostType current = connectionManager.getCurrentPostType();
		if (!readerTrade || !isSaleType(current)) {
			return;
		}
		readerTrade = false;
		boolean approved = jsonObject != null && "SUCCESS".equals(jsonObject.optString("result"));
		Packet tc = exchange('O', "approved=" + (approved ? 1 : 0));
		pos.close();
		if (approved && tc != null) {
			transactionMap.putAll(fields(tc.text()));
			transactionMap.put("transactionTypeId", String.valueOf(current.getId()));
		}
	}

	private static boolean isSaleType(PostType type) {
		return type == PostType.SALE || type == PostType.PRE_AUTH || type == PostType.PWCB || type == PostType.CBWP;
	}

	/*************************** UI and signature ***************************/

	public void setContainer(FrameLayout container) {
		this.container = container;
	}

	public FrameLayout getContainer() {
		return container;
	}

	public void setColorForButton(String color) {
		colorForButton = color;
	}

	public String getColorForButton() {
		return colorForButton;
	}

	/** The status text of the step under way. */
	public void setCommand(String command) {
		this.command = command;
		TRACE.i("command: " + command);
	}

	public void sendMsg(int what) {
		TRACE.i("message: " + what);
	}

	public void clearResourceMap() {
		appList = null;
	}

	public void setSignatureByteArray(byte[] signatureByteArray) {
		this.signatureByteArray = signatureByteArray;
	}

	public byte[] getSignatureByteArray() {
		return signatureByteArray;
	}

	/** The signature PNG as Base64 text. */
	public String getSignature() {
		return signatureByteArray == null ? null : Base64.encodeToString(signatureByteArray, false);
	}

	public void showSignature(String kind) {
		sendMsg(1011);
		Rennetix.rennetix.initializeSignatureView(null, null, null);
	}

	/*************************** answers ***************************/

	public void post(PostType postType, String waitText) {
		setCommand(waitText);
		connectionManager.post(postType);
	}

	/**
	 * Passes a decrypted answer to onSuccess or onFailure. An approved card payment waits until its
	 * TC has gone up; a signed one goes on to CAPTURE_SIGNATURE.
	 */
	public void handleDecrypt(JSONObject json, PostType postType, ResponseType type) throws JSONException {
		this.type = type;
		if (postType == PostType.UPDATE_TC && heldAnswer != null) {
			this.type = ResponseType.SUCCESS;
			this.type.setJsonObject(heldAnswer);
			heldAnswer = null;
			successListener.onSuccess(this.type.getJsonObject(), heldPost);
			return;
		} else if (type == ResponseType.SI) {
			loggedIn = false;
			successListener.onFailure(json, PostType.SI);
			return;
		} else if (type.isFailure()) {
			json.put("message", type.getMessage());
			successListener.onFailure(json, postType);
			return;
		}
		transactionId = json.optString("transactionId", transactionId);
		if (postType == PostType.SIGN_IN) {
			loggedIn = true;
			enableTip = json.optBoolean("enableTip");
			sharedpreferences.edit().putString("name", userName).commit();
		} else if (postType == PostType.UPDATE_TC && isSignature) {
			isSignature = false;
			post(PostType.CAPTURE_SIGNATURE, "Processing...");
			return;
		} else if (isSaleType(postType)) {
			if (transactionMap.containsKey("tcResult") && !"true".equals(json.optString("isSignatureRequired"))) {
				heldAnswer = json;
				heldPost = postType;
				post(PostType.UPDATE_TC, "Processing...");
				return;
			}
		} else if (postType == PostType.BHARAT_QR) {
			SaveSharedPreference.setBharatQR_Data(activeActivity, json.toString());
			json.put("qrString", qrString(json));
		}
		successListener.onSuccess(json, postType);
	}

	/** Reports an answer that carried no readable JSON (no network, an error page, "9999"). */
	public void handleResponse(ResponseType type) {
		this.type = type;
		try {
			successListener.onFailure(new JSONObject().put("message", type.getMessage())
					.put("responseCode", type.getJsonObject() != null ? type.getJsonObject().optString("responseCode") : ""),
					connectionManager.getCurrentPostType());
		} catch (JSONException e) {
			new ReaderException(e, " handleResponse", this);
		}
	}

	public ResponseType getType() {
		return type;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/** Keeps the latest answer, whatever its type. */
	public void setJSONObject(String json) {
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			new ReaderException(e, " setJSONObject", this);
		}
	}
}
