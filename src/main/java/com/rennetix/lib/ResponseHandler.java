/*
 * Routes each raw server answer for the connection manager's current request to the controller.
 * handleResponse first matches fixed tokens (pinFailure, Processing..., signatureRequired,
 * declined, accountSelection, IDK) and error markers, and sends each to its own controller call;
 * anything else is treated as a payload. A handshake payload is parsed as JSON and, unless its
 * DES3Key is NA, decrypted by the controller and handed back. Any other payload is decrypted,
 * mapped from its result field to a ResponseType, and passed to controller.handleDecrypt. Several
 * failures are reported through controller.setObjectOfResultData with a code such as MD50 and text
 * from controller.getHashmap for that code.
 */
package com.rennetix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHandler {

	/**
	 * Supplies the current post type and, on sign-in, stores the session and user IDs.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Fetched once in the constructor, so a later change of the manager's controller is not seen
	 * here.
	 */
	private Controller controller;

	/**
	 * @param connectionManager
	 */
	public ResponseHandler(ConnectionManager connectionManager) {
		
		this.connectionManager = connectionManager;
		controller = connectionManager.getController();
	}



	/**
	 * @param response
	 * @throws JSONException
	 */
	protected void handleResponse(String response) throws JSONException {
		ResponseType type = null;
		// Null, or under three characters once trimmed, counts as no answer: for example " ok "
		// trims to two characters and is reported as ERROR.
		if (response == null || "".equalsIgnoreCase(response.trim())
				|| response.trim().length() < 3) {
			type = ResponseType.ERROR;
			// ResponseType values are enum constants, so these setters change state shared with
			// every other use of ERROR; flag and message must be set afresh on each call.
			type.setFailure(true);
			// ERROR's JSON is now this answer's, so it carries no earlier answer's code
			type.setJsonObject(new JSONObject());
			
			// For UPDATE_TC, SALE, CBWP and PWCB the user is pointed to Transaction History and
			// the JSON gets responseCode MD42; other post types get a plain retry message.
			if(connectionManager.getCurrentPostType() == ConnectionManager.PostType.UPDATE_TC ||
					connectionManager.getCurrentPostType() == ConnectionManager.PostType.SALE||
					connectionManager.getCurrentPostType() == ConnectionManager.PostType.CBWP ||
					connectionManager.getCurrentPostType() == ConnectionManager.PostType.PWCB){			
				type.setMessage("Please check your internet connectivity and check Transaction History for tranaction status");
				if(type.getJsonObject()!= null){
					type.getJsonObject().put("responseCode","MD42");
				}
			}
			else
				type.setMessage("Please check your internet connectivity and try again.");

			// Goes to the private ResponseType overload, which hands the type straight to
			// controller.handleResponse.
			handleResponse(type);
		}else if(response.equals("pinFailure")){					
			controller.sendOnlineFailure();
		
		}else if(response.equals("Processing...")) {
			controller.setCommand("Processing...");
		}	
		
		else if (response.equals("signatureRequired")) {					
			controller.showSignature("EMV");	
		}
		
		else if(response.equals("declined")){
			// The decline text comes from the message field of the controller's stored JSON; if
			// that field is absent, getString throws and the JSONException leaves handleResponse.
			controller.setObjectOfResultData("response.equals(declined)", false, "MD23", "Transaction Declined\n"+controller.getJsonObject().getString("message"), "NA", "NA", controller.getJsonObject());
			
		}
		
		else if(response.equals("accountSelection")){
			controller.setCommand("Select App..");			
			// Three fixed account names offered for selection, in this order.
			String[] accountName = new String[3];
			accountName[0] = "Saving";
			accountName[1] = "Current";
			accountName[2] = "Checking";
			
			controller.accountView(accountName);	
		}
		
		else if (response.contains("<html>") || response.contains("error") || response.equals("9999")) {
			type = ResponseType.ERROR;
			type.setFailure(true);
			type.setJsonObject(new JSONObject());
			type.setMessage("Sorry we are unable to process your request. Please contact rennetix");
			TRACE.i("inside <html>"); 
			handleResponse(type);
		} else {
			if (response.equals("IDK")) {
				type = ResponseType.IDK;
				type.setFailure(true);
				// IDK marks the shared IDK constant as failed and starts a new handshake instead
				// of reporting a result.
				controller.doHandShake();				
			}else{
				// A handshake answer arrives as plain JSON whose DES3Key must be present and not
				// NA before decryption is tried; a missing key or unparsable text throws
				// JSONException and, like NA, ends in result MD50.
				if(connectionManager.getCurrentPostType() == ConnectionManager.PostType.HAND_SHAKE){
					JSONObject responseJSON;
					try {
						responseJSON = new JSONObject(response);
						if (responseJSON.getString("DES3Key").equals("NA")) {
							controller.setObjectOfResultData("handShake", false, "MD50", controller.getHashmap("MD50"), "", "", null);
						} else {
							decryptHandShakeResponse(response, connectionManager.getCurrentPostType(),ResponseType.SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						controller.setObjectOfResultData("handShake", false, "MD50", controller.getHashmap("MD50"), "", "", null);
					}				
					
				}else{			
					decryptResponse(response);
				}
			} 		
		}
	}

	/**
	 * Decrypts a handshake answer through the controller; a null result is reported as MD50 under
	 * the name decryptResponse.
	 */
	private void decryptHandShakeResponse(String jsonString,ConnectionManager.PostType postType, ResponseType responseType) {
		JSONObject responseJSON = controller.decryptHandShakeResponse(jsonString);
		if(responseJSON != null){
			// deviceId and result are stored before the controller handles the handshake; either
			// is null when its key is missing.
			controller.setDeviceId(getJsonResponseString(responseJSON,"deviceId"));
			controller.setResult(getJsonResponseString(responseJSON,"result"));			
			controller.handleHandShakeResponse(responseJSON, postType,	responseType);		
			// The flag is cleared after deleting, so the preferences are wiped only once each time
			// it is set.
			if (controller.deleteSharedPreferences) {
				controller.deleteSharedPreferences();
				controller.deleteSharedPreferences = false;
			}
		}else{
			 controller.setObjectOfResultData("decryptResponse" ,false, "MD50", controller.getHashmap("MD50"), "", "" , null);									
		}
	}

	/**
	 * @param jsonString
	 * @throws JSONException
	 */
	private void decryptResponse(String jsonString) throws JSONException {
		// Any exception inside, including one from the controller, is wrapped in a ReaderException
		// built with the controller and is not rethrown.
		try{
			JSONObject jsonObject = controller.decryptResponse(jsonString);
			
			// Runs after decryption but before the null check, so it fires whether or not
			// decryption produced JSON.
			controller.fireUpdateTc();
			if(jsonObject!=null){		
				TRACE.i("jsonObject inside decryptResponse");
				// Only a sign-in answer updates the manager's session and user IDs and the
				// controller's JSON object; every decrypted answer's text form goes to
				// setJSONObject.
				if(connectionManager.getCurrentPostType() == ConnectionManager.PostType.SIGN_IN){
					connectionManager.setSessionId(getJsonResponseString(jsonObject, "sessionId"));
					connectionManager.setUserId(getJsonResponseString(jsonObject, "userId"));
					controller.setJsonObject(jsonObject);
				}
				controller.setJSONObject(jsonObject.toString());
				handleDecryptResponse(jsonObject, connectionManager.getCurrentPostType());
			}else{
				// The failure code is chosen by the controller's default post, not the current
				// one: UPDATE_TC, SALE, CBWP, PWCB and PRE_AUTH report MD42, everything else MD50.
				if(controller.getDefaultPost() == ConnectionManager.PostType.UPDATE_TC || 
				   controller.getDefaultPost() == ConnectionManager.PostType.SALE||
				   controller.getDefaultPost() == ConnectionManager.PostType.CBWP ||
				   controller.getDefaultPost() == ConnectionManager.PostType.PWCB ||
				   controller.getDefaultPost() == ConnectionManager.PostType.PRE_AUTH){
					 controller.setObjectOfResultData("decryptResponse" ,false, "MD42", controller.getHashmap("MD42"), "", "" ,null);	
				}else{
					 controller.setObjectOfResultData("decryptResponse???????" ,false, "MD50", controller.getHashmap("MD50"), "", "" , null);
				}					
				
			}
		}catch(Exception ex){
			new ReaderException(ex, " decryptResponse", controller);
		}	 
	}

	/**
	 * Returns the string stored under the key, or null if it is missing.
	 */
	String getJsonResponseString(JSONObject jsonObject, String key) {		
		String value = null;
		try {
			value = jsonObject.getString(key);
		} catch (JSONException je) {
			je.printStackTrace();
		}	
		return value;
	}

	/**
	 * Maps the "result" field of the decrypted response to a ResponseType
	 * and passes it on to the controller.
	 */
	private void handleDecryptResponse(JSONObject jsonObject, ConnectionManager.PostType currentPostType) throws JSONException {
		// Null when the key is missing; getResponseType decides which constant that yields.
		String responseType = getJsonResponseString(jsonObject,	"result");
		ResponseType type = ResponseType.getResponseType(responseType);
		// Each branch mutates a shared constant: only ERROR, DA, SUCCESS and UNKNOWN attach this
		// JSON, the rest keep whatever JSON they last held, and CP, DA and SUCCESS set no message.
		switch (type) {
		case ERROR:
			type.setFailure(true);
			type.setJsonObject(jsonObject);
			type.setMessage(getJsonResponseString(jsonObject,"message"));
			break;
		case IB:
			type.setFailure(true);
			type.setMessage("Your IP is blocked. Please contact Rennetix");
			break;
		case SI:
			type.setFailure(true);
			type.setMessage("Session expired"); 
			// A session-expired answer wipes all of the controller's stored preferences and its
			// transaction data before the controller is told.
			controller.sharedpreferences.edit().clear().commit();
			controller.clearTransactionData();
			break;
		case UB:
			type.setFailure(true);
			type.setMessage("You are blocked");
			break;
		case CP:
			type.setFailure(false);
			break;
		case AF:
			type.setFailure(true);
			type.setMessage("Please enter valid user ID or pin");
			break;
		case DA:
			type.setFailure(false);
			type.setJsonObject(jsonObject);			
			break;
		case DNA:
			type.setFailure(true);
			type.setMessage("Device not allowed. Please contact Rennetix");
			break;
		case DNR:
			type.setFailure(true);
			type.setMessage("Device not registered. Please contact Rennetix");
			break;
		case UROD:
			type.setFailure(true);
			type.setMessage("You are not registered to this device");
			break;
		case SUCCESS:
			type.setFailure(false);
			type.setJsonObject(jsonObject);
			break;
			
		case UNKNOWN:
			type.setFailure(true);
			type.setJsonObject(jsonObject);			
			type.setMessage(getJsonResponseString(jsonObject,"message"));
			break;

		default:break;
		}
		// Every mapped type, failed or not, reaches the controller together with the JSON and the
		// post type.
		handleDecrypt(jsonObject, currentPostType, type);
	}
	
	private void handleDecrypt(JSONObject jsonObject, ConnectionManager.PostType currentPostType, ResponseType type) throws JSONException {
		controller.handleDecrypt(jsonObject, currentPostType,	type);
	}
	
	private void handleResponse(ResponseType type) {		
		controller.handleResponse(type);
	}

}
