/*
 * A LinearLayout that paints a scrim drawable over the window-inset strips of its area, drawn over
 * the children after the normal pass. The drawable comes from the ScrimInsetsFrameLayout
 * styleable, so both layouts take the same attribute. fitSystemWindows records the insets and
 * enables drawing, draw paints the strips, and the drawable's callback is bound only while the
 * view is attached.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Holds the insets from the last fitSystemWindows call; draw does nothing while it is null.
     */
    private Rect insetsRect;
    private Drawable insetForeground;
    private OnInsetsCallback insetsCallback;
    /**
     * One Rect is reused for all four strips, so a frame allocates no Rect.
     */
    private Rect tempRect = new Rect();
    
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }    

private void initAttributes(Context context, AttributeSet attrs, int defStyle)
{
	TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.ScrimInsetsFrameLayout,
			defStyle,
			0);

	if (a == null) 
	{
		return;
	}
	
	// Index 0 of the shared styleable gives the drawable, or null when none is set.
	insetForeground = a.getDrawable(0);
	a.recycle();
	
	// Drawing stays skipped until fitSystemWindows finds both insets and a drawable.
	setWillNotDraw(true);
}
  @Override
  public void draw(Canvas canvas) {
	super.draw(canvas);
      
	  int width = getWidth();
      int height = getHeight();
      if (insetsRect != null && insetForeground != null) {
      	
          int sc = canvas.save();
          // The translation by scroll position pins the strips to the visible edges; the saved
          // count restores the canvas afterwards.
          canvas.translate(getScrollX(), getScrollY());      

          // inset top
          tempRect.set(0, 0, width, insetsRect.top);
          insetForeground.setBounds(tempRect);
          insetForeground.draw(canvas);

          // inset bottom
          tempRect.set(0, height - insetsRect.bottom, width, height);
          insetForeground.setBounds(tempRect);
          insetForeground.draw(canvas);

          // inset left
          tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
          insetForeground.setBounds(tempRect);
          insetForeground.draw(canvas);

          // inset right
          tempRect.set(width - insetsRect.right, insetsRect.top, width,
                  height - insetsRect.bottom);
          insetForeground.setBounds(tempRect);
          insetForeground.draw(canvas);

          canvas.restoreToCount(sc);
      }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
          insetsRect = new Rect(insets);
	    	// Returning true below consumes the insets for this subtree; the posted invalidate
	    	// repaints the strips on the next frame.
	    	setWillNotDraw(insetForeground == null);
			android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

      return true;
  }
  
  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (null != insetForeground) {
          // While attached, the drawable can request redraws of this view; detaching clears that
          // link.
          insetForeground.setCallback(this);
      }
  }

  @Override
  protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (null != insetForeground) {
          insetForeground.setCallback(null);
      }
  }

  /**
   * Allows the calling container to specify a callback for custom processing
   * when insets change.
   */
  public void setOnInsetsCallback(OnInsetsCallback callback) {
      insetsCallback = callback;
  }


  public  interface OnInsetsCallback  
  {
  }
  
  
}
