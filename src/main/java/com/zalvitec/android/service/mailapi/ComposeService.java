/*
 * Contract for sending a composed message and for saving it locally, as ComposeServiceImpl
 * implements it.
 */
package com.zalvitec.android.service.mailapi;

import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.bizbean.mail.ComposeResultInfo;

public interface ComposeService {
	public ComposeResultInfo sendMessage(ComposeMessageInfo messageInfo);
	public void saveMessage(ComposeMessageInfo messageInfo);
}
