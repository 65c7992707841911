/*
 * Builds the pipe-separated request bodies and endpoint addresses for every kind of
 * payment-terminal server call. buildRequest picks the fields for a PostType from the Controller
 * and from the transaction map the controller supplied, then getRequest wraps the body into a
 * form-field map, encrypting it through the controller for every type except HAND_SHAKE.
 * Card-reader values are read out of that shared map by getValueFor, which removes each key it
 * reads, so explicitly named fields are not written a second time when addEMVData or
 * getStringRequestFor appends everything left in the map. getUrl maps the same PostType to a path
 * on the base URL that the controller provides.
 */
package com.rennetix.lib;

import com.rennetix.lib.ConnectionManager.PostType;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class RequestHandler {

    /**
     * Each field is written as name=value followed by this separator, so a body looks like
     * "userId=7|sessionId=ab|"; the receiving side splits on it, so a value containing "|" would
     * break the field boundaries.
     */
    private final String SEPARATOR = "|";
    private ConnectionManager connectionManager;
    private Controller controller;
    /**
     * Obtained from the controller once, in the constructor; getValueFor deletes entries from it,
     * so later reads by this handler see only the keys that have not yet been consumed.
     */
    private Map<String, String> emvDataMap = null;
    private SecretKey signatureKey = null;
    /**
     * Holds the type passed to the most recent buildRequest; the UPDATE_TC branch rewrites only
     * the method parameter, so this field keeps the type the caller asked for.
     */
    ConnectionManager.PostType postType;

    /**
     * The controller must be taken from the connection manager before the transaction map is read,
     * because the map comes from that controller.
     */
    public RequestHandler(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.controller = connectionManager.getController();
        emvDataMap = controller.getTranscationMap();
    }

    /**
     * Appends the fields for postType in a fixed order to one string, then hands it to getRequest,
     * which returns the form fields to post; transcationData is not read, since every value comes
     * from the controller, the connection manager or emvDataMap.
     */
    public HashMap<String, String> buildRequest(PostType postType, TranscationData transcationData) {
        this.postType = postType;
        StringBuilder request = new StringBuilder();
        // Runs for every type and replaces the signature key held by the controller, so each
        // request starts with a fresh key even when the body never mentions it.
        generateSignatureKey();
        switch (postType) {
            case HAND_SHAKE:
                request.append("imeiNumber=" + controller.getImeiNumber()).append(SEPARATOR);
                request.append("osId=" + controller.getOsId()).append(SEPARATOR);
                request.append("applicationId=" + controller.getApplicationId()).append(SEPARATOR);
                request.append("imsiNumber=" + controller.getSimNumber()).append(SEPARATOR);
                request.append("exponent=" + controller.getPublicExponent()).append(SEPARATOR);
                request.append("modulus=" + controller.getModulus()).append(SEPARATOR);
                request.append("make=" + controller.getMake()).append(SEPARATOR);
                request.append("model=" + controller.getModel()).append(SEPARATOR);
                request.append("appVersion=" + controller.getAppVersion()).append(SEPARATOR);
                request.append("androidVersion=" + controller.getAndroidVersion()).append(SEPARATOR);
                request.append("versionCode=17").append(SEPARATOR);
                break;
            case SIGN_IN:
                request.append("userName=" + controller.getUserName()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("password=" + controller.getPin()).append(SEPARATOR);
                request.append("appVersion=" + controller.getAppVersion()).append(SEPARATOR);
                request.append("versionCode=17").append(SEPARATOR);
                request.append("jarVersionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case SIGN_UP:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("password=" + controller.getPin()).append(SEPARATOR);
                break;
            case CASH:
            case CHEQUE:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("chequeNumber=" + controller.getNameCheque()).append(SEPARATOR);
                request.append("customerName=" + controller.getNameCash()).append(SEPARATOR);
                // Only this branch guards a null amount; with null the field becomes "amount=00",
                // otherwise the decimal point is dropped, so "250.00" is sent as "25000".
                request.append(controller.getAmount() != null ? "amount=" + controller.getAmount().replace(".", "") : "amount=00").append(SEPARATOR);
                request.append("billNumber=" + controller.getDescription()).append(SEPARATOR);
                request.append("MobileNumber=").append(SEPARATOR);
                if (postType == PostType.CASH)
                    request.append(("transactionType=" + PostType.CASH.getId())).append(SEPARATOR);
                else
                    request.append(("transactionType=" + PostType.CHEQUE.getId())).append(SEPARATOR);
                request.append(("transactionMode=" + 4)).append(SEPARATOR);
                request.append("jarVersionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case PWCB:
            case CBWP:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                // The debit flag is written only when set, so the server sees no debitTxnFlag
                // field at all for ordinary sales.
                if (controller.getDebitOnlySale()) {
                    request.append("debitTxnFlag=" + 1).append(SEPARATOR);
                }
                // The value is the controller's serial number with " QPOS" placed in front of it,
                // including the leading space, exactly as written here.
                request.append("serialNumber= QPOS" + controller.getSerialNumber()).append(SEPARATOR);
                // Amounts are sent as digits without a point: "12.50" becomes "1250"; a null
                // amount in these card types throws here, because this branch has no null check.
                request.append("amount=" + controller.getAmount().replace(".", "")).append(SEPARATOR);
                request.append(("billNumber=" + controller.getDescription())).append(SEPARATOR);
                request.append("cashbackAmount=" + controller.getCashbackAmount().replace(".", "")).append(SEPARATOR);
                request.append(("transactionType=" + postType.getId())).append(SEPARATOR);
                // Read through getValueFor before addEMVData runs, so the key is removed from the
                // map and is not appended a second time when the leftover entries are dumped.
                request.append("terminalTxnResult=" + getValueFor("terminalTxnResult")).append(SEPARATOR);
                // Communication mode is compared without regard to case, so "USB" or "usb" both
                // give terminalType QPOS; a null mode falls through to the controller's device
                // type.
                if (controller.getCommunicationMode() != null && controller.getCommunicationMode().toLowerCase().equalsIgnoreCase("usb"))
                    request.append("terminalType=" + "QPOS").append(SEPARATOR);
                else
                    request.append("terminalType=" + controller.getDeviceType()).append(SEPARATOR);
                // Sets the controller's PIN-verified flag, normalises transactionMode, appends the
                // named card fields and then every remaining map entry; the builder it returns is
                // the same one passed in.
                request = addEMVData(request);
                // Must stay after addEMVData, because that call is what sets the flag from whether
                // a PIN block is present in the map.
                request.append("isPinVerified=" + controller.isIspinVerified()).append(SEPARATOR);
                request.append("tgName=" + controller.getTgName()).append(SEPARATOR);
                request.append("custMobileNumber=" + controller.getCustomerMobile()).append(SEPARATOR);
                request.append("jarVersionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case CAPTURE_SIGNATURE:
                // Together with the call at the top and the one two lines down, this makes three
                // keys per signature request; only the last survives on the controller, and that
                // is the one embedded in the body.
                generateSignatureKey();
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("tipAmount=" + controller.getTipAmount().replace(".", "")).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                // The key is both written into the body and stored on the controller by the same
                // call, so the body and the controller's copy always match.
                request.append("signatureKey=" + generateSignatureKey()).append(SEPARATOR);
                break;
            case UPDATE_TC:
                // The parameter is switched to CAPTURE_SIGNATURE and restored to UPDATE_TC only
                // when the transaction map has entries; with an empty or null map the request is
                // wrapped and announced as a signature capture.
                postType = PostType.CAPTURE_SIGNATURE;
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                request.append("signatureKey=" + generateSignatureKey()).append(SEPARATOR);
                request.append("TerminalTxnResult=" + controller.getTerminalTxnResult()).append(SEPARATOR);
                // With card data present, the type id and tcResult are read by name, and then
                // every map entry, including those two keys again, is appended by
                // getStringRequestFor, because get does not remove them.
                if (emvDataMap != null && emvDataMap.size() > 0) {
                    postType = PostType.UPDATE_TC;
                    request.append(("transactionType=" + emvDataMap.get("transactionTypeId"))).append(SEPARATOR);
                    request.append("tcResult=" + emvDataMap.get("tcResult")).append(SEPARATOR);
                    request = getStringRequestFor(request);
                }
                // Tells the connection manager which of the two types this call ended up as, so
                // the caller's follow-up handling uses the same type that getRequest receives
                // below.
                connectionManager.setCurrentPostType(postType);
                break;
            case TRANSACTION_RECEIPT:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case RECEIPT:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("invoiceNo=" + controller.getDescription()).append(SEPARATOR);
                break;
            case SALE_COMPLETE:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                // This body ends without a trailing separator, unlike the other types, so the
                // amount is the last field with nothing after it.
                request.append("amount=" + controller.getAmount().replace(".", ""));
                break;
            case VOID:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                request.append("jarVersionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case TIP:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("tipAmount=" + controller.getTipAmount().replace(".", "")).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case HISTORY:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("id=" + controller.getId()).append(SEPARATOR);
                request.append("listType=" + 0).append(SEPARATOR);
                break;
            case SETTLEMENT:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("bactchNo=" + 123457).append(SEPARATOR);
                break;
            case CHECK_INVOICE:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("invoiceNo=" + controller.getDescription()).append(SEPARATOR);
                break;
            case EMAIL:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("emailTo=" + controller.getEmail()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case SMS:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("mobileNumber=" + controller.getPhoneNumber()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case TMK_DOWNLOAD:
            case LOGON:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                // The two types share a body and a logon path; only this type field tells them
                // apart, 1 for TMK_DOWNLOAD and 2 for LOGON.
                if (postType == PostType.TMK_DOWNLOAD)
                    request.append("type=" + 1).append(SEPARATOR);
                else
                    request.append("type=" + 2).append(SEPARATOR);
                break;
            case PAY_BY_LINK:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("sessionId=" + controller.getSessionID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("amount=" + controller.getAmount().replace(".", "")).append(SEPARATOR);
                request.append("billNumber=" + controller.getDescription()).append(SEPARATOR);
                request.append(("transactionType=" + postType.getId())).append(SEPARATOR);
                request.append("txnMode=0").append(SEPARATOR);
                // The same controller value is tested first as a mobile number and then as a mail
                // address; if it is neither, no contact field is added.
                if (controller.isValidMobile(controller.getMobileno())) {

                    request.append("custMobileNumber=" + controller.getMobileno()).append(SEPARATOR);
                } else if (controller.isValidMail(controller.getMobileno())) {

                    request.append("custEmailAddress=" + controller.getMobileno()).append(SEPARATOR);
                }
                break;
            case BHARAT_QR_CHECK_STATUS:
                // User and session come from the connection manager here, while the plain
                // BHARAT_QR case takes its user id from the controller.
                request.append("userId=" + connectionManager.getUserId()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + connectionManager.getSessionId()).append(SEPARATOR);
                request.append("transactionType=" + postType.getId()).append(SEPARATOR);
                request.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                request.append("txnAmount=").append(SEPARATOR);
                request.append("txnDate=").append(SEPARATOR);
                request.append("billNumber=").append(SEPARATOR);
                request.append("reqType=" + 1).append(SEPARATOR);
                request.append("referenceId=").append(SEPARATOR);
                break;
            case BHARAT_QR:
                request.append("userId=" + controller.getuserID()).append(SEPARATOR);
                request.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                request.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                request.append("sessionId=" + connectionManager.getSessionId()).append(SEPARATOR);
                request.append(("transactionType=" + postType.getId())).append(SEPARATOR);
                break;
            // Types with no case here, for example RESET_PIN or INITIALIZATION, get an empty body,
            // which is still wrapped and encrypted by getRequest.
            default:
                break;
        }
        // the request body holds PINs, track data and keys, so only its type is logged
        TRACE.i(postType + " @@@@@request------ ");
        // Receives the local postType, which the UPDATE_TC branch may have changed, so the choice
        // of form fields follows that rewritten value.
        return getRequest(postType, request.toString());
    }

    /**
     * Creates a new DES key, stores it on the controller as the current signature key and returns
     * its encoded bytes as Base64 text; each call replaces the controller's previous key.
     */
    public String generateSignatureKey() {
        KeyGenerator keygenerator = null;
        try {
            keygenerator = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        SecretKey myDesKey = keygenerator.generateKey();
        controller.setSignatureKey(myDesKey);
        return Base64.encodeToString(myDesKey.getEncoded(), false);
    }

    /**
     * HAND_SHAKE is the only type whose body is sent unencrypted and without a deviceId; the two
     * signature types also carry the signature image, and all others carry deviceId plus the
     * encrypted body.
     */
    protected HashMap<String, String> getRequest(PostType postType, String request) {
        HashMap<String, String> nameValuePairs = new HashMap<String, String>();
        if (postType == PostType.HAND_SHAKE) {
            nameValuePairs.put("requestMessage", request);
        } else if (postType == PostType.CAPTURE_SIGNATURE) {
            nameValuePairs.put("image", controller.getSignature());
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(request));
        } else if (postType == PostType.UPDATE_TC) {
            nameValuePairs.put("image", controller.getSignature());
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(request));
        } else {
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(request));
        }
        TRACE.i("namevalue pairs :" + nameValuePairs);
        return nameValuePairs;
    }

    /**
     * Builds the full field map for a type by calling buildRequest with no transaction data; for
     * the two signature types the image entry is put again from the controller after the map is
     * built.
     */
    public HashMap<String, String> getRequest(PostType postType) {
        HashMap<String, String> nameValuePairs = new HashMap<String, String>();
        if (postType == PostType.CAPTURE_SIGNATURE) {
            TRACE.i("$$$$$$" + nameValuePairs.toString());
            nameValuePairs = buildRequest(postType, null);
            nameValuePairs.put("image", controller.getSignature());
        } else if (postType == PostType.UPDATE_TC) {
            TRACE.i("$$$$$$" + nameValuePairs.toString());
            nameValuePairs = buildRequest(postType, null);
            nameValuePairs.put("image", controller.getSignature());
        } else {
            nameValuePairs = buildRequest(postType, null);
        }
        return nameValuePairs;
    }

    /**
     * Appends every entry still in emvDataMap as key=value plus separator, in whatever order the
     * map's key iterator returns; nothing is removed here, so calling it twice repeats the fields.
     */
    public StringBuilder getStringRequestFor(StringBuilder request) {
        Iterator<String> iter = emvDataMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
           request.append(key + "=" + emvDataMap.get(key)).append(SEPARATOR);
        }
        return request;
    }

    /**
     * Rewrites the transaction map before reading it: accountType is dropped for mode "1", and
     * mode "3" is kept or lowered to "2" depending on the service code, before the card fields are
     * appended.
     */
    private StringBuilder addEMVData(StringBuilder request) {
        // The PIN is treated as verified exactly when the map holds a DFAE04 value; the same key
        // is sent below as PINBlock.
        if (emvDataMap.get("DFAE04") != null) {
            controller.setIspinVerified(true);
        } else {
            controller.setIspinVerified(false);
        }
        String serviceCode = emvDataMap.get("serviceCode");
        TRACE.i("serice code:::::" + serviceCode + "\nMode:::" + emvDataMap.get("transactionMode"));
        if (("1").equals(emvDataMap.get("transactionMode"))) {
            emvDataMap.remove("accountType");
        }
        // Unlike the check above, this one calls equals on the map value, so a missing
        // transactionMode fails here, and in mode "3" a missing serviceCode fails on startsWith.
        if (emvDataMap.get("transactionMode").equals("3")) {
            // Example: serviceCode "201" or "601" keeps mode "3"; "101" changes it to "2" before
            // the leftover entries are written out.
            if (serviceCode.startsWith("2") || serviceCode.startsWith("6")) {
                emvDataMap.put("transactionMode", "3");

                TRACE.i("serice code:::::" + "-------------");
            } else {
                emvDataMap.put("transactionMode", "2");
            }
        }

        // Each named field is removed from the map as it is read, so the final getStringRequestFor
        // call appends only the entries not already sent under these names; the card holder name
        // is passed through the controller's hex-to-string conversion.
        request.append("cardHolderName=" + controller.getStringForHex(getValueFor("5F20"))).append(SEPARATOR);
        request.append("ksnSread=" + getValueFor("DFAE03")).append(SEPARATOR);
        request.append("trackData=" + getValueFor("DFAE02")).append(SEPARATOR);
        request.append("ksnPin=" + getValueFor("DFAE05")).append(SEPARATOR);
        request.append("PINBlock=" + getValueFor("DFAE04")).append(SEPARATOR);

        return getStringRequestFor(request);
    }

    /**
     * Removes the key and returns its value, or "" when it is absent, so a missing tag still
     * produces an empty field such as "trackData=|".
     */
    private String getValueFor(String key) {
        String value = emvDataMap.remove(key);
        return value == null ? "" : value;
    }

    /**
     * The base address comes from DES3ede.DD applied to the controller's key and base URL; each
     * type then adds its path, and types without a case, such as BHARAT_QR here, use the base
     * alone unless replaced.
     */
    protected String getUrl(PostType postType) {
        StringBuilder url = new StringBuilder(DES3ede.DD(controller.getKey(), controller.getBaseUrl()));
        switch (postType) {
            case HAND_SHAKE:
                url.append("/handshake");
                break;
            case SIGN_IN:
                url.append("/login");
                break;
            case SIGN_UP:
                url.append("/changepassword");
                break;
            case RESET_PIN:
                url.append("/resetpin");
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case PWCB:
            case CBWP:
                url.append("/paymentMerged");
                break;
            case CAPTURE_SIGNATURE:
                url.append("/addsignature");
                break;
            case UPDATE_TC:
                url.append("/updateTCMerged");
                break;
            case TRANSACTION_RECEIPT:
                url.append("/detailreceipt");
                break;
            case RECEIPT:
                url.append("/invoiceCheck");
                break;
            case SALE_COMPLETE_LIST:
            case VOID_LIST:
            case HISTORY:
                url.append("/history");
                break;
            case SALE_COMPLETE:
                url.append("/salecomplete");
                break;
            case VOID:
                url.append("/void");
                break;
            case TIP:
                url.append("/tip");
                break;
            case BHARAT_QR:
                // The two QR types ignore the base URL entirely and use a fixed absolute address
                // instead.
                url = new StringBuilder("https://test.gateway.example/uat/qr/qrFields");
                break;
            case BHARAT_QR_CHECK_STATUS:
                url = new StringBuilder("https://test.gateway.example/uat/qr/checkStatus");
                break;
            case CHECK_INVOICE:
                url.append("/invoiceCheck");
                break;
            case SETTLEMENT:
                url.append("/settletransaction");
                break;
            case CASH:
            case CHEQUE:
                url.append("/cashcheque");
                break;
            case EMAIL:
                url.append("/email");
                break;
            case SMS:
                url.append("/sms");
                break;
            case TMK_DOWNLOAD:
            case LOGON:
                url.append("/logon");
                break;
            case INITIALIZATION:
                url.append("/parameterDownload");
                break;
            case PAY_BY_LINK:
                url.append("/payByLink");
                break;
            default:
                break;
        }
        return url.toString();
    }

    /**
     * Delegates encryption to the controller, so the key and algorithm used for request bodies are
     * whatever the controller applies.
     */
    private String encryptRequest(String request) {
        return controller.encryptRequest(request);
    }
}
