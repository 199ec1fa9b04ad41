/*
 * Renders a link span with the normal link styling but with underlining switched off.
 */
package net.evlaro.android.utility;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan
{
	public URLSpanNoUnderline(String url)
	{
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
