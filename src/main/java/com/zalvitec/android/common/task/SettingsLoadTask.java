/*
 * Loads mail settings from the server in the background and hands them to the settings screen.
 * doInBackground posts the first parameter to the mobileSetting endpoint and maps the JSON reply
 * onto a SettingResultInfo with Gson. It then rebuilds the signature list entry by entry.
 * onPostExecute passes a non-null result to the activity on the UI thread.
 */
package com.zalvitec.android.common.task;

import com.zalvitec.android.activity.mail.SettingsActivity;
import com.zalvitec.android.bizbean.mail.BaseParamInfo;
import com.zalvitec.android.bizbean.mail.SettingResultInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.transport.MailTransport;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsLoadTask extends CompatAsyncTask {
	private SettingsActivity activity;
	private MailTransport requestClient;

	public SettingsLoadTask(SettingsActivity activity) {
		this.activity = activity;
		this.requestClient = MailTransport.getInstance();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Callers must pass an actual BaseParamInfo[] to executeCompat, since any other array type
		// fails this cast; only the first element is used.
		return loadSettings((BaseParamInfo[]) params);
	}

	protected SettingResultInfo loadSettings(BaseParamInfo... params) {
		String url = ServerConfig.MDP_API_URL + "mobileSetting.html";

		String result = (String) this.requestClient
				.requestObject(url, params[0], String.class);
		Gson gson = new Gson();
		SettingResultInfo bean = (SettingResultInfo) gson.fromJson(result, SettingResultInfo.class);
		try {
			List list = new ArrayList();

			// An empty list is set first, so a parsed bean keeps a non-null signature list when
			// signatureList is missing or malformed; if Gson returned null, this call throws, the
			// outer catch swallows it, and null is returned for applySettings to ignore.
			bean.setSignatureList(list);
			JSONObject json = new JSONObject(result);
			JSONArray array = json.getJSONArray("signatureList");
			for (int i = 0; i < array.length(); i++) {
				// A bad entry is skipped without losing the others, so the list can be shorter
				// than the JSON array.
				try {
					list.add(gson.fromJson(array.getJSONObject(i).toString(),
							SignatureResultInfo.class));
				} catch (Exception ignored) {
				}
			}
			bean.setSignatureList(list);
		} catch (Exception ignored) {
		}
		return bean;
	}

	@Override
	protected void onPostExecute(Object result) {
		applySettings((SettingResultInfo) result);
	}

	protected void applySettings(SettingResultInfo info) {
		if (info != null)
			this.activity.onSettingsLoaded(info);
	}
}
