/*
 * A TextView that always reports itself focused and ignores focus loss, so focus-dependent
 * behavior such as marquee scrolling keeps running while other views hold focus.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView 
{
	public ScrollingTextView(Context context) 
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() 
	{
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect)
	{
		// Only focus gains reach TextView, so losing focus never stops the scrolling.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) 
	{
		// Window focus loss is dropped for the same reason.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
