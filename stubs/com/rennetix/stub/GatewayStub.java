/*
 * Stands in for the Rennetix payment gateway in tests: the RSA handshake handing each device a 3DES
 * session key, 3DES-encrypted requests and answers, sign-in, and card, cash, cheque, pay-by-link and
 * Bharat QR (HTTPS, 127.0.0.1:443) transactions kept in memory.
 */
package com.rennetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayStub {

	private static final Charset UTF = StandardCharsets.UTF_8;
	private static final Set<String> CARD_TYPES = Set.of("1", "4", "8", "13", "14");
	private static final long PIN_LIMIT = 200000; // 2000.00: above it a card payment needs a verified PIN

	/** A handshaken device: its session key, live sessions (sessionId -> userId) and terminal keys. */
	private static class Device {
		byte[] key;
		final Map<String, String> sessions = new HashMap<>();
		final Map<String, byte[]> terminalKeys = new HashMap<>();
	}

	private final Map<String, String> users;
	private final Map<String, String> userIds = new LinkedHashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final List<Map<String, String>> txns = new ArrayList<>();
	private final List<Map<String, String>> requests = new ArrayList<>();
	private final List<String> outbox = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private long nextTxn = 1001;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;

	public GatewayStub(Map<String, String> users) {
		this.users = new HashMap<>(users);
	}

	public String start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> handle(ex, false));
		http.setExecutor(pool());
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void startQr() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/gateway.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/uat/qr/", ex -> handle(ex, true));
		https.setExecutor(pool());
		https.start();
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (pool != null) pool.shutdownNow();
		http = null;
		https = null;
		pool = null;
	}

	public synchronized void expireSessions() {
		for (Device d : devices.values()) d.sessions.clear();
	}

	/** A pending QR paid with that amount ("12.50"), which its status then reports. */
	public synchronized void markPaid(String transactionId, String amount) {
		Map<String, String> t = find(null, transactionId);
		if (t == null) throw new IllegalArgumentException("no transaction " + transactionId);
		if (!"PENDING".equals(t.get("status")))
			throw new IllegalStateException("transaction " + transactionId + " is " + t.get("status"));
		t.put("status", "PAID");
		t.put("amount", amount);
	}

	public synchronized List<Map<String, String>> requests() {
		return copy(requests);
	}

	public synchronized List<Map<String, String>> transactions() {
		return copy(txns);
	}

	public synchronized List<String> outbox() {
		return new ArrayList<>(outbox);
	}

	private synchronized ExecutorService pool() {
		if (pool == null) pool = Executors.newCachedThreadPool();
		return pool;
	}

	private void handle(HttpExchange ex, boolean qr) throws IOException {
		String path = ex.getRequestURI().getPath(), answer = "";
		int code = 404;
		try {
			if (path.startsWith("/uat/qr/") == qr && "POST".equals(ex.getRequestMethod())) {
				answer = serve(path, split(new String(ex.getRequestBody().readAllBytes(), UTF), "&", true));
				code = 200;
			}
		} catch (Exception e) {
			code = 500;
		}
		byte[] body = answer.getBytes(UTF);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String serve(String path, Map<String, String> form) throws Exception {
		Map<String, String> log = new LinkedHashMap<>();
		requests.add(log);
		if (path.equals("/handshake")) {
			Map<String, String> f = split(form.getOrDefault("requestMessage", ""), "\\|", false);
			log.putAll(f);
			log.put("path", path);
			return handshake(f).toString();
		}
		Device d = devices.get(form.get("deviceId"));
		String text = null;
		try {
			text = new String(des(Cipher.DECRYPT_MODE, d.key, Base64.getDecoder().decode(form.get("requestMessage"))), UTF);
		} catch (Exception e) {
			// unknown device or a message that does not decrypt
		}
		Map<String, String> f = split(text == null ? "" : text, "\\|", false);
		log.putAll(f);
		for (String k : List.of("deviceId", "image")) if (form.containsKey(k)) log.putIfAbsent(k, form.get(k));
		log.put("path", path);
		if (text == null) return "IDK";
		JSONObject answer;
		if (path.equals("/login")) {
			answer = login(d, f);
		} else {
			String userId = d.sessions.get(f.get("sessionId"));
			if (userId == null || !userId.equals(f.get("userId")))
				answer = new JSONObject().put("result", "SI").put("message", "Session expired");
			else
				answer = answer(path, d, userId, f, v(form, "image"));
		}
		return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, d.key, answer.toString().getBytes(UTF)));
	}

	private JSONObject handshake(Map<String, String> f) throws Exception {
		JSONObject a = new JSONObject();
		byte[] key = bytes(24);
		String wrapped;
		try {
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(v(f, "modulus"), 16),
					new BigInteger(v(f, "exponent"), 16));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
			wrapped = Base64.getEncoder().encodeToString(rsa.doFinal(key));
		} catch (Exception e) {
			return a.put("result", "ERROR").put("responseCode", "HS").put("DES3Key", "NA")
					.put("message", "Handshake refused: unusable public key");
		}
		Device d = new Device();
		d.key = key;
		String deviceId = hex(bytes(8));
		devices.put(deviceId, d);
		return a.put("result", "SUCCESS").put("deviceId", deviceId).put("DES3Key", wrapped)
				.put("message", "Device " + deviceId + " registered");
	}

	private JSONObject login(Device d, Map<String, String> f) throws Exception {
		String user = f.get("userName");
		String pin = user == null ? null : users.get(user);
		if (pin == null || !pin.equals(f.get("password")))
			return new JSONObject().put("result", "AF").put("responseCode", "AF").put("message", "Invalid user name or PIN");
		String userId = userIds.computeIfAbsent(user, u -> String.valueOf(101 + userIds.size()));
		String sessionId = hex(bytes(16));
		d.sessions.put(sessionId, userId);
		return ok("Signed in as " + user).put("sessionId", sessionId).put("userId", userId);
	}

	private JSONObject answer(String path, Device d, String uid, Map<String, String> f, String image) throws Exception {
		String id = v(f, "transactionId"), type = v(f, "transactionType");
		long amount = minor(v(f, "amount")), tip = v(f, "tipAmount").isEmpty() ? 0 : minor(v(f, "tipAmount"));
		Map<String, String> t = find(uid, id);
		String why = t == null ? "Unknown transaction " + id : "VOIDED".equals(t.get("status")) ? "Transaction " + id
				+ " is already voided" : "SETTLED".equals(t.get("status")) ? "Transaction " + id + " is already settled" : null;
		switch (path) {
			case "/history": {
				int n;
				try { n = Integer.parseInt(v(f, "id")); } catch (NumberFormatException e) { n = Integer.MAX_VALUE; }
				JSONArray list = new JSONArray();
				for (int i = txns.size() - 1; i >= 0 && list.length() < n; i--) {
					Map<String, String> x = new LinkedHashMap<>(txns.get(i));
					if (!uid.equals(x.get("userId"))) continue;
					x.remove("image");
					list.put(new JSONObject(x));
				}
				return ok(list.length() + " transactions").put("transactions", list).put("count", list.length());
			}
			case "/cashcheque": {
				if (!type.equals("10") && !type.equals("11")) return refuse("12", "Unknown transaction type " + type);
				if (amount <= 0) return refuse("13", "Invalid amount");
				if (type.equals("11") && v(f, "chequeNumber").isEmpty()) return refuse("13", "Cheque number missing");
				t = txn(uid, type, amount, "APPROVED", f);
				if (type.equals("11")) t.put("chequeNumber", v(f, "chequeNumber"));
				t.put("customerName", v(f, "customerName"));
				t.put("mobile", v(f, "MobileNumber"));
				return done(t, (type.equals("10") ? "Cash" : "Cheque") + " payment of " + t.get("amount") + " recorded");
			}
			case "/invoiceCheck": {
				String bill = v(f, "invoiceNo");
				for (Map<String, String> x : txns)
					if (!bill.isEmpty() && uid.equals(x.get("userId")) && bill.equals(x.get("billNumber")))
						return refuse("94", "Bill number " + bill + " is already used by transaction " + x.get("transactionId"))
								.put("transactionId", x.get("transactionId")).put("amount", x.get("amount"));
				return ok("Bill number " + bill + " is free").put("invoiceNo", bill);
			}
			case "/tip": {
				if (why != null) return refuse("12", why);
				if (tip < 0) return refuse("13", "Invalid tip amount");
				t.put("tipAmount", money(tip));
				return done(t, "Tip of " + money(tip) + " added").put("tipAmount", money(tip))
						.put("totalAmount", money(cents(t.get("amount")) + tip));
			}
			case "/void": {
				if (why != null) return refuse("12", why);
				t.put("status", "VOIDED");
				return done(t, "Transaction " + id + " voided");
			}
			case "/salecomplete": {
				if (why != null) return refuse("12", why);
				if (!"8".equals(t.get("transactionType"))) return refuse("12", "Transaction " + id + " is not a pre-authorisation");
				if (!"APPROVED".equals(t.get("status"))) return refuse("12", "Transaction " + id + " is already completed");
				if (amount <= 0) return refuse("13", "Invalid amount");
				t.put("preAuthAmount", t.get("amount"));
				t.put("amount", money(amount));
				t.put("status", "COMPLETED");
				return done(t, "Pre-authorisation " + id + " completed for " + money(amount));
			}
			case "/detailreceipt": {
				if (t == null) return refuse("12", why).put("transactionId", id);
				return new JSONObject(t).put("result", "SUCCESS").put("responseCode", "00").put("message", "Receipt of transaction " + id);
			}
			case "/settletransaction": {
				int count = 0;
				long total = 0;
				for (Map<String, String> x : txns) {
					String s = x.get("status");
					boolean open = s.equals("COMPLETED") || s.equals("PAID")
							|| (s.equals("APPROVED") && !"8".equals(x.get("transactionType")));
					if (!uid.equals(x.get("userId")) || !open) continue;
					long sum = cents(x.get("amount")) + cents(x.get("tipAmount"));
					total += "4".equals(x.get("transactionType")) ? -sum : sum;
					count++;
					x.put("status", "SETTLED");
				}
				return ok("Settled " + count + " transactions, total " + money(total)).put("count", count)
						.put("total", money(total)).put("batchNo", v(f, "bactchNo"));
			}
			case "/sms":
			case "/email": {
				boolean sms = path.equals("/sms");
				String to = v(f, sms ? "mobileNumber" : "emailTo");
				if (t == null) return refuse("12", why);
				if (!to.matches(sms ? "\\+?\\d{7,15}" : "[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					return refuse("13", "Invalid " + (sms ? "mobile number " : "email address ") + to);
				outbox.add((sms ? "sms:" : "email:") + to + ":" + id);
				return done(t, "Receipt of transaction " + id + " sent to " + to);
			}
			case "/payByLink": {
				String mobile = v(f, "custMobileNumber"), mail = v(f, "custEmailAddress");
				String to = !mobile.isEmpty() ? mobile : mail;
				if (amount <= 0) return refuse("13", "Invalid amount");
				if (to.isEmpty()) return refuse("13", "No mobile number or email address");
				t = txn(uid, type, amount, "PENDING", f);
				t.put(mobile.isEmpty() ? "email" : "mobile", to);
				t.put("txnMode", v(f, "txnMode"));
				outbox.add("link:" + to + ":" + t.get("transactionId"));
				return done(t, "Payment link for " + t.get("amount") + " sent to " + to);
			}
			case "/logon": {
				String kind = v(f, "type"), name = kind.equals("1") ? "tmk" : "twk";
				if (!kind.equals("1") && !kind.equals("2")) return refuse("12", "Unknown logon type " + kind);
				byte[] key = d.terminalKeys.computeIfAbsent(name, k -> bytes(16));
				byte[] full = Arrays.copyOf(key, 24);
				System.arraycopy(key, 0, full, 16, 8);
				// key check value: zero block encrypted under the double-length key, first three bytes
				String kcv = hex(des(Cipher.ENCRYPT_MODE, full, new byte[8])).substring(0, 6);
				return ok(kind.equals("1") ? "Terminal master key downloaded" : "Logged on, working key issued")
						.put(name, hex(key)).put("kcv", kcv);
			}
			case "/paymentMerged": {
				long cashback = v(f, "cashbackAmount").isEmpty() ? 0 : minor(v(f, "cashbackAmount"));
				boolean pin = "true".equals(v(f, "isPinVerified"));
				String decline = !CARD_TYPES.contains(type) ? "unknown transaction type " + type
						: v(f, "trackData").isEmpty() ? "no card data"
						: amount <= 0 ? "invalid amount"
						: cashback < 0 ? "invalid cashback amount"
						: amount > PIN_LIMIT && !pin ? "PIN required above " + money(PIN_LIMIT) : null;
				if (decline != null)
					return refuse("05", "Transaction declined: " + decline).put("amount", money(Math.max(amount, 0)));
				t = txn(uid, type, amount, "APPROVED", f);
				t.put("cashBack", money(cashback));
				for (String k : List.of("cardHolderName", "serviceCode", "transactionMode", "accountType", "terminalType", "serialNumber"))
					t.put(k, v(f, k));
				t.put("cardNumber", mask(v(f, "cardNumber")));
				t.put("mobile", v(f, "custMobileNumber"));
				t.put("isPinVerified", String.valueOf(pin));
				t.put("authCode", String.format("%06d", random.nextInt(1000000)));
				return done(t, "Transaction approved").put("cashBack", money(cashback)).put("authCode", t.get("authCode"))
						.put("isSignatureRequired", String.valueOf(!pin));
			}
			case "/updateTCMerged":
			case "/addsignature": {
				boolean tc = path.equals("/updateTCMerged");
				if (t == null) return refuse("12", why);
				if (!image.isEmpty() && !png(image)) return refuse("SG", "Signature image is not a Base64 PNG");
				if (tip < 0) return refuse("13", "Invalid tip amount");
				if (!image.isEmpty()) t.put("image", image);
				if (tc) {
					t.put("tcResult", v(f, "tcResult"));
					t.put("terminalTxnResult", v(f, "TerminalTxnResult"));
				} else if (tip > 0) {
					t.put("tipAmount", money(tip));
				}
				return done(t, tc ? "Transaction certificate stored" : image.isEmpty() ? "No signature received" : "Signature stored");
			}
			case "/uat/qr/qrFields": {
				if (!type.equals("24")) return refuse("12", "Unknown transaction type " + type);
				String name = "";
				for (Map.Entry<String, String> e : userIds.entrySet()) if (e.getValue().equals(uid)) name = e.getKey();
				String vpa = name.toLowerCase().replaceAll("[^a-z0-9]", "") + uid + "@rennetix";
				// the QR fields only: the request carries no amount, which markPaid learns
				t = txn(uid, "24", 0, "PENDING", f);
				t.put("merchantVPA", vpa);
				t.put("merchantName", name);
				return done(t, "QR generated").put("merchantVPA", vpa).put("merchantName", name).put("status", "PENDING");
			}
			case "/uat/qr/checkStatus": {
				if (t == null) return refuse("12", why);
				boolean paid = "PAID".equals(t.get("status"));
				return done(t, paid ? "Payment received" : "Payment " + t.get("status").toLowerCase())
						.put("responseCode", paid ? "00" : "09").put("status", t.get("status"));
			}
			default:
				return refuse("12", "Unsupported request " + path);
		}
	}

	private Map<String, String> txn(String uid, String type, long amount, String status, Map<String, String> f) {
		Map<String, String> t = new LinkedHashMap<>();
		t.put("transactionId", String.valueOf(nextTxn++));
		t.put("transactionType", type);
		t.put("amount", money(amount));
		t.put("cashBack", "0.00");
		t.put("tipAmount", "0.00");
		t.put("billNumber", v(f, "billNumber"));
		t.put("status", status);
		t.put("userId", uid);
		t.put("date", now());
		txns.add(t);
		return t;
	}

	private Map<String, String> find(String uid, String id) {
		for (Map<String, String> t : txns)
			if (t.get("transactionId").equals(id) && (uid == null || t.get("userId").equals(uid))) return t;
		return null;
	}

	private static JSONObject ok(String message) throws Exception {
		return new JSONObject().put("result", "SUCCESS").put("responseCode", "00").put("message", message);
	}

	private static JSONObject refuse(String code, String message) throws Exception {
		return new JSONObject().put("result", "ERROR").put("responseCode", code).put("message", message);
	}

	private static JSONObject done(Map<String, String> t, String message) throws Exception {
		return ok(message).put("transactionId", t.get("transactionId")).put("amount", t.get("amount"))
				.put("billNumber", t.get("billNumber")).put("transactionType", t.get("transactionType"));
	}

	/** Splits "k=v|k=v" (or a form body on "&", URL-decoded) on the separator, then on the first "=". */
	private static Map<String, String> split(String text, String sep, boolean decode) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String part : text.split(sep)) {
			if (part.isEmpty()) continue;
			int i = part.indexOf('=');
			String k = i < 0 ? part : part.substring(0, i), val = i < 0 ? "" : part.substring(i + 1);
			m.put(decode ? URLDecoder.decode(k, UTF) : k, decode ? URLDecoder.decode(val, UTF) : val);
		}
		return m;
	}

	private static String v(Map<String, String> m, String key) {
		String s = m.get(key);
		return s == null || s.equals("null") ? "" : s.trim();
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "DESede"));
		return c.doFinal(data);
	}

	private static boolean png(String image) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(image);
			return b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Minor units ("1250") to a number, -1 when not a plain number. */
	private static long minor(String s) {
		return s.matches("\\d{1,15}") ? Long.parseLong(s) : -1;
	}

	private static long cents(String money) {
		return money == null || money.isEmpty() ? 0 : Long.parseLong(money.replace(".", ""));
	}

	private static String money(long m) {
		return (m < 0 ? "-" : "") + Math.abs(m) / 100 + "." + String.format("%02d", Math.abs(m) % 100);
	}

	private static String mask(String pan) {
		return pan.length() < 10 ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String hex(byte[] b) {
		return String.format("%0" + 2 * b.length + "X", new BigInteger(1, b));
	}

	private static String now() {
		return LocalDateTime.now().withNano(0).toString();
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
		return out;
	}
}
