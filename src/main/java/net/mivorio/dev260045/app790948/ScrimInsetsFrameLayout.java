/*
 * A FrameLayout that paints a foreground drawable over the strips of its area covered by system
 * window insets. initAttributes reads the drawable when the view is built. fitSystemWindows stores
 * the latest insets and turns drawing on, and draw paints four strips over the children after the
 * normal pass. The drawable's callback points at this view only while the view is attached to a
 * window.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Version of a FrameLayout that draws a foreground drawable over the window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Holds the last insets from fitSystemWindows; while null, draw paints no strip.
     */
    private Rect insetsRect;
    private Drawable insetForeground;
    private OnInsetsCallback insetsCallback;
    /**
     * Reused for every strip bound, so draw allocates no Rect per frame.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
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

    	// The first attribute of the styleable is taken as the scrim drawable; it is null when the
    	// layout sets none.
    	insetForeground = a.getDrawable(0);
    	a.recycle();

    	// The view starts with the skip-draw flag on; fitSystemWindows clears it once insets
    	// arrive and a drawable exists.
    	setWillNotDraw(true);
    }
    
    @Override
    public void draw(Canvas canvas) {
        
    	super.draw(canvas);
    	
    	int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && insetForeground != null) {
        	
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges of scrolled
            // content; restoreToCount undoes the shift.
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

    	// Returning true consumes the insets, so children do not get them; the invalidate on the
    	// next animation frame repaints the strips at the new size.
    	setWillNotDraw(insetForeground == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != insetForeground) {
        	// Lets an animated or state-changing drawable invalidate this view;
        	// onDetachedFromWindow clears the callback so the drawable stops pointing at a
        	// detached view.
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


    public interface OnInsetsCallback  
    {
    }
}
