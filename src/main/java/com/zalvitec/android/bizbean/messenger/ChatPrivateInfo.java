/*
 * A serializable wrapper around one public raw list of chat rows that starts empty and not null;
 * callers add to it and cast what they read.
 */
package com.zalvitec.android.bizbean.messenger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a chat as loaded from the chat provider.
 */
public class ChatPrivateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public List list = new ArrayList();
}
