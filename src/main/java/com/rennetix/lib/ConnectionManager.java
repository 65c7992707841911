package com.rennetix.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each request that the controller posts to the gateway, off the main thread, and hands the
 * answer to the ResponseHandler on the main thread.
 */
public class ConnectionManager {

	public enum PostType {
		HAND_SHAKE, SIGN_IN, SIGN_UP, RESET_PIN, SALE(1), PRE_AUTH(8), REFUND(4), PWCB(13), CBWP(14),
		CAPTURE_SIGNATURE, UPDATE_TC, TRANSACTION_RECEIPT, RECEIPT, CHECK_INVOICE(10), SALE_COMPLETE_LIST,
		VOID_LIST, HISTORY, SALE_COMPLETE(9), VOID(2), TIP(7), BHARAT_QR(24), BHARAT_QR_CHECK_STATUS(24),
		SETTLEMENT(3), CASH(10), CHEQUE(11), EMAIL, SMS, TMK_DOWNLOAD, LOGON, INITIALIZATION, PAY_BY_LINK,
		LOCATION, SI;

		private final int id;

		PostType() {
			this(0);
		}

		PostType(int id) {
			this.id = id;
		}

		/** The gateway's transaction type id. */
		public int getId() {
			return id;
		}
	}

	private final Controller controller;
	private final RequestHandler requestHandler;
	private final ResponseHandler responseHandler;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PostType currentPostType;
	private String sessionId;
	private String userId;

	public ConnectionManager(Controller controller) {
		this.controller = controller;
		requestHandler = new RequestHandler(this);
		responseHandler = new ResponseHandler(this);
	}

	public Controller getController() {
		return controller;
	}

	/**
	 * Builds the request of this type (which may turn UPDATE_TC into CAPTURE_SIGNATURE), sends it as
	 * a form POST and answers on the main thread.
	 */
	void post(PostType type) {
		currentPostType = type;
		final Map<String, String> fields = requestHandler.getRequest(type);
		final PostType sent = currentPostType;
		final String url = requestHandler.getUrl(sent);
		sender.execute(() -> answer(sent, send(url, fields)));
	}

	/**
	 * Hands an answer, the gateway's or a card reader event by its name, to the ResponseHandler on
	 * the main thread, as the answer to a request of the given type.
	 */
	void answer(final PostType type, final String answer) {
		mainHandler.post(() -> {
			currentPostType = type;
			try {
				responseHandler.handleResponse(answer);
			} catch (Exception e) {
				new ReaderException(e, " handleResponse", controller);
			}
		});
	}

	/** The answer's body, or null when the gateway can't be reached. */
	private static String send(String url, Map<String, String> fields) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() != null) {
					form.append(form.length() > 0 ? "&" : "").append(field.getKey()).append('=')
							.append(URLEncoder.encode(field.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream()) {
				byte[] buffer = new byte[4096];
				for (int n; in != null && (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			TRACE.i("post failed: " + e);
			return null;
		}
	}

	public PostType getCurrentPostType() {
		return currentPostType;
	}

	public void setCurrentPostType(PostType currentPostType) {
		this.currentPostType = currentPostType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
