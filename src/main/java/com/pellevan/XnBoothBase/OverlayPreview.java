/*
 * Draws a camera preview overlay: black bars that crop the view to a centered square when square
 * mode is on, and translucent L-shaped marks at the four corners of that square.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class OverlayPreview extends View {
	private boolean mIsSquare = false;
	
	public OverlayPreview(Context context) {
		super(context);
	}
	
    public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public void setSquare(boolean val) {
    	mIsSquare = val;
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		// Each bar is half the length difference, e.g. 480x800 gives size 160, so the bars are y
		// 0–160 and 640–800, leaving a 480x480 square.
		int size = Math.max(getWidth(), getHeight()) - Math.min(getWidth(), getHeight());
		size = size / 2;		
		
    	Rect left = null;
    	Rect right = null;
		Paint p = new Paint();
		p.setColor(0xff000000);
		// Portrait puts the bars top and bottom, and the marks are placed against their inner
		// edges (left.bottom, right.top).
		if( getWidth() < getHeight() ) {
			left = new Rect(0, 0, getWidth(), size);
			right = new Rect(0, getHeight()-size, getWidth(), getHeight());
		}
		else {
			left = new Rect(0, 0, size, getHeight());
			right = new Rect(getWidth()-size, 0, getWidth(), getHeight());
		}
		
		if( mIsSquare ) {	
			canvas.drawRect(left, p);
			canvas.drawRect(right, p);
		}
		// Landscape marks frame the square between the side bars, so the rects become its top and
		// bottom edges, as the bars' inner edges are in portrait.
		if( getWidth() >= getHeight() ) {
			left = new Rect(left.right, 0, right.left, 0);
			right = new Rect(left.left, getHeight(), left.right, getHeight());
		}
		
		// Mark arm length is 2*size with inset size and thickness offset; at 480 wide, size is 48,
		// so the top-left horizontal arm spans x 48–144, y 188–208, and its vertical arm spans x
		// 48–68, y 208–304.
		size = Math.min(getWidth(), getHeight()) / 10;
		p.setColor(0x88ffffff);
		int offset = 20;
		canvas.drawRect(left.left+size, left.bottom+size-offset, left.left+size+2*size, left.bottom+size, p);
		canvas.drawRect(left.left+size, left.bottom+size, left.left+size+offset, left.bottom+size+2*size, p);
		canvas.drawRect(left.right-size-2*size, left.bottom+size-offset, left.right-size, left.bottom+size, p);
		canvas.drawRect(left.right-size-offset, left.bottom+size, left.right-size, left.bottom+size+2*size, p);
		
		// Bottom marks mirror the top ones upward from right.top, e.g. at 640 the horizontal arm
		// spans y 572–592.
		canvas.drawRect(right.left+size, right.top-size-offset, right.left+size+2*size, right.top-size, p);
		canvas.drawRect(right.left+size, right.top-size-2*size-offset, right.left+size+offset, right.top-size-offset, p);

		canvas.drawRect(right.right-size-2*size, right.top-size-offset, right.right-size, right.top-size, p);
		canvas.drawRect(right.right-size-offset, right.top-size-2*size-offset, right.right-size, right.top-size-offset, p);
	}
}
