/*
 * Singleton that sends each mail server call as a form POST to a page under ServerConfig.BASE_URL,
 * using requestObject. Login and log sending share one page, and three message operations share
 * the operator page. Replies are returned as raw strings, parsed with Gson into result objects, or
 * ignored. Any failure is logged and yields null or no effect rather than an exception.
 */
package com.zalvitec.android.transport;

import android.util.Log;

import com.zalvitec.android.bizbean.mail.BaseParamInfo;
import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.ComposeResultInfo;
import com.zalvitec.android.bizbean.mail.LoginParamsInfo;
import com.zalvitec.android.bizbean.mail.MailDetailParamInfo;
import com.zalvitec.android.bizbean.mail.MailListParamInfo;
import com.zalvitec.android.bizbean.mail.MessageDetailLocalInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.common.ProgressListener;
import com.zalvitec.android.config.ServerConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailTransport extends HttpTransport {
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static final MailTransport instance = new MailTransport();

	private MailTransport() {
	}

	public static MailTransport getInstance() {

		return instance;
	}

	public String login(LoginParamsInfo loginParams) {

		return (String) requestObject(ServerConfig.BASE_URL + "mobileLog.html", loginParams, String.class);
	}

	public String getMailBoxes(BaseParamInfo params) {
		String response = null;
		try {

			response = (String) requestObject(ServerConfig.BASE_URL + "mobileMailBoxOperator.html", params, String.class);

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}

		return response;
	}

	public MessageDetailLocalInfo getMessageDetail(MailDetailParamInfo params) {

		MessageDetailLocalInfo detail = null;
		try {

			String response = (String) requestObject(ServerConfig.BASE_URL + "mobileMsgDetail.html", params, String.class);

			Gson gson = new Gson();
			// Gson returns null for a null reply from a failed request, so callers get a null
			// detail in that case too.
			detail = gson.fromJson(response, MessageDetailLocalInfo.class);

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}

		return detail;
	}

	public void sendLog(BaseParamInfo params) {

		try {

			requestObject(ServerConfig.BASE_URL + "mobileLog.html", params, String.class);

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}

	}

	public void operateMessages(MailListParamInfo params) {

		try {

			requestObject(ServerConfig.BASE_URL + "mobileMsgOperator.html", params, String.class);

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}

	}

	public void uploadAttachment(File file, String strUrl, String param, ProgressListener listener) {
		uploadFile(file, strUrl, param, listener, String.class);
	}

	public void moveMessages(List messages, MailListParamInfo params) {

		try {

			String response = (String) requestObject(ServerConfig.BASE_URL + "mobileMsgOperator.html", params, String.class);

			if (!StringUtils.isBlank(response)) {

				JSONObject result = new JSONObject(response);

				// Entries in msgObj are paired with messages by position, so the server must list
				// them in the same order as the request.
				JSONArray jsonArray = result.getJSONArray("msgObj");
				int count = 0;
				// A reply with more entries than messages throws at messages.get; the catch logs
				// it, and uids already replaced stay replaced.
				for (int index = 0; index < jsonArray.length(); index++) {

					JSONObject msg = jsonArray.getJSONObject(index);

					// Check old uid = uid of message in msgs list then replace
					// by new uid
					String oldUIDStr = msg.getString("oldUID");
					// The uid is replaced only when the old uid matches. For uids 10 and 11 and a
					// reply pairing 10 with 57 and then 12 with 60, only the first becomes 57,
					// count ends at 1 and INCORRECT is logged.
					if (oldUIDStr.equals(((MessageInfo) messages.get(index)).getUid().toString())) {

						String newUIDStr = msg.getString("newUID");
						((MessageInfo) messages.get(index)).setUid(Long.valueOf(newUIDStr));
						count++;
					}

				}

				if (count == messages.size()) {
					Log.i("MOVE MESSAGE", "CORRECT");
				} else {
					Log.i("MOVE MESSAGE", "INCORRECT");
				}
			}

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);

		}
	}

	public ComposeResultInfo compose(ComposeMessageInfo params) {

		ComposeResultInfo result = null;
		try {
			String response = (String) requestObject(ServerConfig.BASE_URL + "mobileCompMsg.html", params, String.class);

			Gson gson = new Gson();
			// As in getMessageDetail, a failed request leaves the result null.
			result = gson.fromJson(response, ComposeResultInfo.class);

		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}

		return result;
	}

	public void runMessageOperation(MailListParamInfo params) {
		try {
			requestObject(ServerConfig.BASE_URL + "mobileMsgOperator.html", params, String.class);
		} catch (Exception e) {
			Log.e("Dubu Mail Transport", "", e);
		}
	}
}
