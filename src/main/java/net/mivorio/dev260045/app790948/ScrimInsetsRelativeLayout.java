/*
 * A RelativeLayout that paints a foreground drawable over the window-inset strips around its
 * edges, after the children are drawn. It reads the drawable from the ScrimInsetsFrameLayout
 * styleable at construction and starts with drawing skipped. fitSystemWindows records the insets
 * and enables drawing only when a drawable exists, and draw paints the top, bottom, left and right
 * strips. The drawable's callback is tied to this view only between attach and detach.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Version of a RelativeLayout that draws a foreground drawable over the window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Last insets received; null before the first fitSystemWindows call, and draw paints nothing
     * while it is null.
     */
    private Rect insetsRect;
    private Drawable insetForeground;
    private OnInsetsCallback insetsCallback;
    /**
     * Scratch bounds shared by the four strips, so draw allocates no Rect each frame.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
	
	// Takes the first attribute of the styleable; the drawable is null when the layout gives none,
	// and then no scrim is painted.
	insetForeground = a.getDrawable(0);
	a.recycle();
	
	// The view is not drawn until fitSystemWindows clears this flag.
	setWillNotDraw(true);
}
        
    @Override
    public void draw(Canvas canvas) {
        
    	super.draw(canvas);
    	
    	int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && insetForeground != null) {
        	
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips on screen edges while content
            // scrolls; restoreToCount removes the offset.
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
            	// Drawing is turned on only when there is a drawable; returning true consumes the
            	// insets so children do not also apply them.
            	setWillNotDraw(insetForeground == null);
				// Schedules a redraw on the next animation frame so the strips match the new
				// insets.
				android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != insetForeground) {
            // Lets the drawable invalidate this view, for example when it animates; detaching
            // clears the callback so it no longer refers to this view.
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
