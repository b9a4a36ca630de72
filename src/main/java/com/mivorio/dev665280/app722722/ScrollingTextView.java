/*
 * A TextView that always reports itself as focused and passes only focus gains on to TextView, so
 * text that scrolls while focused keeps scrolling after the view or its window loses focus.
 */
package com.mivorio.dev665280.app722722;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView{
	public ScrollingTextView(Context context) {
		  super(context);
		 }


		 public ScrollingTextView(Context context, AttributeSet attrs) {
		  super(context, attrs);
		 }


		 public ScrollingTextView(Context context,AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		 }


		 @Override
		 public boolean isFocused() {
		  // Force the scrolling effect forever.
		  return true;
		 }

		 /**
		  * Losses are dropped so TextView never takes its unfocused path, while gains still reach
		  * it.
		  */
		 @Override
		 protected void onFocusChanged(boolean focused, int direction,
		   Rect previouslyFocusedRect) {
		  // ignore focus loss
		  if (focused)
		   super.onFocusChanged(focused, direction, previouslyFocusedRect);
		 }


		 /**
		  * The same rule applies to window focus: only gains reach TextView.
		  */
		 @Override
		 public void onWindowFocusChanged(boolean focused) {
		  // ignore window focus loss
		  if (focused)
		   super.onWindowFocusChanged(focused);
		 }
}
