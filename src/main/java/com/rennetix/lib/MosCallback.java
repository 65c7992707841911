/*
 * Forwards each payment, receipt, QR, messaging and admin request to a Rennetix object obtained in
 * the constructor. Most request methods follow the same order: store the post type and request
 * fields on rennetix through setters, report MD17 through setObjectOfResultData when rennetix is
 * not connected, otherwise send "Processing..." to onCommand and forward the request only when
 * checkLoggedInUserStatus returns true. That check resolves a user name and may instead start a
 * handshake, login or login check, in which case this call does not forward the request. Results
 * go through setObjectOfResultData, not through return values.
 */
package com.rennetix.lib;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Set;

public class MosCallback implements TransactionCallback {
    Context context;
    String userName, communicationMode;
    private Rennetix rennetix;
    ResultData result = new ResultData();
    /**
     * Post type chosen by doChequeCash from its transactionType argument.
     */
    private ConnectionManager.PostType type;
    /**
     * Set to true only on the path in checkLoggedInUserStatus that returns true.
     */
    private boolean userMatchStatus;
    String password;
    /**
     * Checked at runtime by processTransaction on API 23 and above; the first one not granted
     * aborts the transaction.
     */
    String[] mPermission = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    public MosCallback(Context context) {
    	
        this.context=context;
        // Every request method works through this rennetix object.
        rennetix=Rennetix.getInstance(context);

    }

    /**
     * Each string argument is passed as "" when null, so rennetix never receives null for them;
     * invoiceCheck is passed unchanged.
     */
    public void initialiseFields(String requestType, String customerMobile, String appKey, boolean invoiceCheck, String customerEmail, String merchantRef1, String commMode, String invoiceDate, String cashbackAmount){
        rennetix.initialiseFields(nullToEmpty(requestType), nullToEmpty(customerMobile), nullToEmpty(appKey), invoiceCheck, nullToEmpty(customerEmail), nullToEmpty(merchantRef1), nullToEmpty(commMode), nullToEmpty(invoiceDate), nullToEmpty(cashbackAmount));
    }

    /**
     * For example, null gives "" and "abc" gives "abc".
     */
    private String nullToEmpty(String req) {
        return req != null ? req : "";
    }

    @Override
    public void initialise(String userNm, String password, TransactionResult transactionResult) {
        // The active activity, the map and the result listener are set on rennetix before
        // rennetix.initialise runs.
        rennetix.setActiveActivity(context);
        rennetix.setMap();
        rennetix.resultSuccListener(transactionResult);
        // The password is kept in a field and then passed from that field, with null turned into
        // "".
        this.password = password;
        rennetix.initialise(nullToEmpty(userNm), nullToEmpty(this.password), transactionResult);
    }

    @Override
    public ResultData processTransaction(String orderId, Double paymentAmount, Double orderAmount,String shipperId) {
        // Read at entry; setUserName reads both values again further down.
        userName = rennetix.getUserName();
        communicationMode = rennetix.getCommunicationMode();
        boolean permissionResult = true;
        // Runtime permission checks only apply from API 23 on; below that every listed permission
        // is treated as granted.
        if (Build.VERSION.SDK_INT >= 23) {
        	  for (String permission : mPermission) {
                int result = context.checkCallingOrSelfPermission(permission);
                TRACE.i("-----------"+result+"");
                // The first missing permission reports MD40 with that permission's name appended
                // to the message, and the remaining permissions are not checked.
                if (result != PackageManager.PERMISSION_GRANTED) 
                {
                	permissionResult = false;
                	TRACE.i("inside-----------"+result+"");
                	  rennetix.setObjectOfResultData("processTransaction", false, "MD40", rennetix.getHashmap("MD40") + permission, "", "", null);
                return null;
                }
            }
        }
         
        if (permissionResult) {
        	
        	if (!rennetix.isConnected()) {
        		rennetix.setObjectOfResultData("rennetix.isConnected()", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        		return null;
        	}else{
				// A false result has already been reported by setUserName, so nothing more is done
				// here.
				if (setUserName()) {
					// A user name that matches the stored string goes straight to the transaction.
					// Unlike the other requests, there is no checkLoggedInUserStatus step here.
					if (userName.equals(rennetix.getStringFromSharedpreferences())) {
						
						rennetix.processTransaction(nullToEmpty(orderId), paymentAmount, orderAmount, nullToEmpty(shipperId));
					} else {
						// The PIN is read before the stored preferences are cleared and written
						// back afterwards, so a change of user keeps the PIN and saves the new
						// name.
						String pin = rennetix.getPin();
						rennetix.clearSharedPreferences();
						rennetix.setPin(pin);
						rennetix.setUserName(userName);
						rennetix.processTransaction(nullToEmpty(orderId), paymentAmount, orderAmount, nullToEmpty(shipperId));
					}
				}
			}
        }
        
        return null;
    }
 
    public void doChequeCash(String transactionType, Double paymentAmount, String name, String chequeNo, String orderId) {
    	// Only the exact, case-sensitive "CHEQUE" selects CHEQUE; anything else, including null or
    	// "cheque", selects CASH.
    	if (nullToEmpty(transactionType).equals("CHEQUE")) {
			type = ConnectionManager.PostType.CHEQUE;
		}else {
			type = ConnectionManager.PostType.CASH;
		}
    	// The request fields are stored on rennetix before the connection check, so they are set
    	// even when MD17 is reported.
    	rennetix.setDefaultPost(type);
    	rennetix.setPaymentAmount(paymentAmount);
    	rennetix.setName(nullToEmpty(name));
    	rennetix.setChequeNo(nullToEmpty(chequeNo));
    	rennetix.setOrderId(nullToEmpty(orderId));
    	 
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("doChequeCash", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.doChequeCash(type, paymentAmount, nullToEmpty(name), nullToEmpty(chequeNo), nullToEmpty(orderId));

            }
        }
    }

    /**
     * Returns true without changes when rennetix already has a non-empty user name. Otherwise
     * "usb" or "serial" mode reports MD02. Any other mode looks at the bonded EMV devices: two or
     * more report MD15, none reports MD16, and exactly one supplies its Bluetooth name as the user
     * name. For example, one bonded reader named R1 makes userName R1 and stores it on rennetix.
     */
    private boolean setUserName() {
        userName = rennetix.getUserName();
        communicationMode = rennetix.getCommunicationMode();
        boolean setDevice = true;
        if (userName == null || userName.equals("")) {
            if ((communicationMode.equals("usb")) || (communicationMode.equals("serial"))) {
                rennetix.setObjectOfResultData("usb", false, "MD02", rennetix.getHashmap("MD02"), "", "", null);
                setDevice = false;
            } else {
                Set<BluetoothDevice> devices = rennetix.getBondedEMVDevices();
                TRACE.i("=====" + devices.size());
                if (devices.size() > 1) {
                    rennetix.setObjectOfResultData("devices.size() > 1", false, "MD15", rennetix.getHashmap("MD15"), "", "", null);
                    setDevice = false;
                } else if (devices.size() == 1) {
                    Object[] names = devices.toArray();
                    userName = ((BluetoothDevice) names[0]).getName();
                    rennetix.setUserName(userName);
                    setDevice = true;
                } else if (devices.size() == 0) {
                    rennetix.setObjectOfResultData("devices.size() == 0", false, "MD16", rennetix.getHashmap("MD16"), "", "", null);
                    setDevice = false;
                }
            }
        }
        return setDevice;
    }

    /**
     * Returns true only when a user name resolves, isKeyAvailable is true, the rennetix user name
     * equals the stored string and loginStatus() returns false. Every other case starts a step and
     * returns false: doLogin when loginStatus() is true, checkLogin after a user change, and
     * doHandShake when no key is available.
     */
    private boolean checkLoggedInUserStatus() {
        boolean loginStatus = false;
        if (setUserName()) {
            if (rennetix.isKeyAvailable()) {
                if (rennetix.getUserName().equals(rennetix.getStringFromSharedpreferences())) {
                    if (!rennetix.loginStatus()) {
                        loginStatus = true;
                        userMatchStatus = true;
                    } else {
                        // setUserName runs again before doLogin so that the user name and mode are
                        // reread.
                        setUserName();
                        rennetix.doLogin();
                    }
                } else {
                    // Same PIN-preserving reset as in processTransaction, followed by checkLogin
                    // instead of the request.
                    String pin = rennetix.getPin();
                    rennetix.clearSharedPreferences();
                    rennetix.setPin(pin);
                    rennetix.setUserName(userName);
                    rennetix.checkLogin();
                    loginStatus = false;
                }
            } else {
                // The user name is refreshed before the handshake starts.
                setUserName();
                rennetix.doHandShake();
            }
        }
        return loginStatus;
    }

    @Override
    public String getMetaData(String invoiceNo) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.RECEIPT);
    	rennetix.setDescription(nullToEmpty(invoiceNo));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("getMetaData", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.getMetaData(nullToEmpty(invoiceNo));
            }
        }
        return null;
    }

    /**
     * Only stores the flag on rennetix; no connection or login check is made.
     */
    public void getCardNumber(boolean flag) {
        rennetix.setCardCheck(flag);
    }

    /**
     * The value is passed through unchanged.
     */
    public void setSleepTime(int timeSecs) {
        rennetix.setSleepTime(timeSecs);
    }

    public void addTipAmount(Double tipAmount, Long transactionID) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.TIP);
    	rennetix.setTipAmount(tipAmount);
    	// String.valueOf on a Long goes through valueOf(Object), so a null transactionID is stored
    	// as the text "null".
    	rennetix.setTransactionId(String.valueOf(transactionID));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("addTipAmount", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.addTipAmount(tipAmount, transactionID);

            }
        }
    }

    /**
     * desc and moNumber are passed as given, null included, unlike most other methods. The error
     * is reported under the tag "generateQrCode".
     */
    public void generateBharatQR(Double amount, String desc, String moNumber, boolean isStaticflag) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.BHARAT_QR);
    	rennetix.setIsStatic(isStaticflag);
    	rennetix.setAmount(amount);
    	rennetix.setDescription(desc);
    	rennetix.setPhoneNumber(moNumber);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("generateQrCode", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.generateQrCode(amount,desc,moNumber,isStaticflag);
            }
        }
    }

    public void checkBharatQRStatus(String transactionId) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.BHARAT_QR_CHECK_STATUS);
    	rennetix.setTransactionId(nullToEmpty(transactionId));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("checkBharatQRStatus", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.checkBharatQRStatus(nullToEmpty(transactionId));
            }
        }
    }

    /**
     * The count is kept as a string and passed as "" when null.
     */
    public void getTransactionHistory(String noOfTransactions) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.HISTORY);
    	rennetix.setNoOfTransactions(nullToEmpty(noOfTransactions));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("getTransactionHistory", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.getTransactionHistory(nullToEmpty(noOfTransactions));

            }
        }
    }

    public void getLocation() {
        rennetix.getLatlong();
    }

    /**
     * Takes no request fields; only the post type is set before the usual connection and login
     * checks.
     */
    public void callToTMK_DOWNLOAD() {
        rennetix.setDefaultPost(ConnectionManager.PostType.TMK_DOWNLOAD);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("callToTMK_DOWNLOAD", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.callToTMK_DOWNLOAD();
            }
        }
    }

    /**
     * Same flow as callToTMK_DOWNLOAD, with post type LOGON.
     */
    public void callToLOGON() {
    	rennetix.setDefaultPost(ConnectionManager.PostType.LOGON);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("callToLOGON", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
               rennetix.callToLOGON();

            }
        }
    }

    /**
     * The transaction id is stored on rennetix before the connection check and forwarded again to
     * doVoid.
     */
    public void doVoid(String transactionId) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.VOID);
    	rennetix.setTransactionId(nullToEmpty(transactionId));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("doVoid", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.doVoid(nullToEmpty(transactionId));

            }
        }
    }

    /**
     * Here the transaction id is stored before the post type is set; the request is forwarded as
     * getTransactionReceipt.
     */
    public void getReceipt(String transactionId) {
    	rennetix.setTransactionId(nullToEmpty(transactionId));
    	rennetix.setDefaultPost(ConnectionManager.PostType.TRANSACTION_RECEIPT);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("getReceipt", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.getTransactionReceipt(nullToEmpty(transactionId));
            }
        }
    }

    /**
     * Takes no arguments; post type SETTLEMENT goes through the usual connection and login checks.
     */
    public void doSettlement() {
    	rennetix.setDefaultPost(ConnectionManager.PostType.SETTLEMENT);

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("doSettlement", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.doSettlement();

            }
        }
    }

	/**
	 * The amount is forwarded as given; only the transaction id is turned into "" when null.
	 */
	public void doSaleComplete(Double amount, String transactionID) {
		rennetix.setDefaultPost(ConnectionManager.PostType.SALE_COMPLETE);
		rennetix.setAmount(amount);
		rennetix.setTransactionId(nullToEmpty(transactionID));

		if (!rennetix.isConnected()) {
			rennetix.setObjectOfResultData("doSaleComplete", false, "MD17", rennetix.getHashmap("MD17"),
					"", "", null);
		} else {
			rennetix.onCommand("Processing...");
			if (checkLoggedInUserStatus()) {
				rennetix.doSaleComplete(amount, nullToEmpty(transactionID));
			}
		}
	}
	  
	@Override
	public void initializeSignatureView(FrameLayout con, String primaryColor, String secondaryColor) {
    	// The layout is handed over only inside a WeakReference, which does not by itself keep it
    	// from being garbage-collected.
    	WeakReference<FrameLayout>  container = new WeakReference<FrameLayout>(con);
		rennetix.initializeSignatureView(container, nullToEmpty(primaryColor), nullToEmpty(secondaryColor));
         
	}

	/**
	 * Uses post type PAY_BY_LINK and reports any connection error under the tag "sendSMSPay".
	 */
	public void callToSMSPay(String phoneNo, Double amount, String desc) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.PAY_BY_LINK);
    	rennetix.setMobileno(nullToEmpty(phoneNo));
    	rennetix.setAmount(amount);
    	rennetix.setDescription(nullToEmpty(desc));
    	 
        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("sendSMSPay", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.sendSMSPay(nullToEmpty(phoneNo),  amount,nullToEmpty(desc));
            }
        }
    }
    
	public void sendSMS(Long transactionID, String phoneNo) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.SMS);
    	rennetix.setPhoneNumber(nullToEmpty(phoneNo));
    	// As in addTipAmount, a null transactionID becomes the text "null".
    	rennetix.setTransactionId(String.valueOf(transactionID));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("sendSMS", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.sendSMS( transactionID,nullToEmpty(phoneNo));
            }
        }
    }

	/**
	 * Both strings are stored on rennetix and forwarded with null turned into "".
	 */
	public void sendEmail(String transactionID, String email) {
    	rennetix.setDefaultPost(ConnectionManager.PostType.EMAIL);
    	rennetix.setTransactionId(nullToEmpty(transactionID));
    	rennetix.setEmail(nullToEmpty(email));

        if (!rennetix.isConnected()) {
            rennetix.setObjectOfResultData("sendEmail", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (checkLoggedInUserStatus()) {
                rennetix.sendEmail( nullToEmpty(transactionID), nullToEmpty(email));
            }
        }
    }

	 /**
	  * Delegates directly, with no connection or login check.
	  */
	 public void posReset() {  

	  rennetix.posReset(); }

	
}
