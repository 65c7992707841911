package com.rennetix.lib;

import org.json.JSONObject;

public interface MosResponseListener {
	void onSuccess(JSONObject data, ConnectionManager.PostType type);

	void onFailure(JSONObject data, ConnectionManager.PostType type);
}
