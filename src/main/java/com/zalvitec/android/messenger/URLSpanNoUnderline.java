/*
 * A span of type UnderlineSpan whose drawing turns the underline off again.
 */
package com.zalvitec.android.messenger;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Draws without underline; super runs first, so false takes effect.
 */
class URLSpanNoUnderline extends UnderlineSpan
{
	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
