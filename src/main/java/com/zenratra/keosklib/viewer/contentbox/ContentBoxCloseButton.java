/*
 * A small page element that only paints a close mark: a translucent grey fill with a black X on
 * top. The loading and visibility hooks it must override do nothing, so the element holds no
 * content of its own.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

public class ContentBoxCloseButton extends MagazineElement
{
	//----------------------------------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------------------------------
	public ContentBoxCloseButton(Context context)
	{
		super(context);
	}

	public ContentBoxCloseButton(final Context context, 
								 final MagazinePageObject pageObject,
								 final MagazineObjectsContainerAbstract magazineObjectsContainerParent)
	{
		super(	context, pageObject, magazineObjectsContainerParent, 
				false,
				true, 
				true);
	}
	
	@Override protected void unloadContent() { ; }
	@Override protected void preloadContent() { ; }
	@Override protected void loadContent() { ; }
	@Override protected void unloadOuterElementContent() { ; }
	@Override public void onVisibilityChanged(final boolean isVisible) { ; }
	@Override protected void setAlphaPreHoneycomb(final float alpha) { ; }
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		// This is painted after the children are drawn, so the fill and the X sit above anything
		// the base class drew.
		canvas.drawColor(Color.parseColor("#99888888"));
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1.2f);
		
		// The X runs from 3 to 13 pixels on both axes, which fits inside the 15 by 15 layout that
		// MagazineContentBox gives this button.
		canvas.drawLine(3, 3, 13, 13, paint);
		canvas.drawLine(13, 3, 3, 13, paint);
	}
}
