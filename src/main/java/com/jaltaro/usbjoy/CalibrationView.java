/*
 * Paints the calibration card of the IR pointer overlay: a rounded panel centred on screen, three
 * horizontal bars whose filled length shows the sensitivity and the X and Y offsets, and an
 * outlined label near the bottom-right corner. Every position and value is read from the owning
 * ReceiverManager at draw time, and its showCalibration must have filled the geometry fields
 * first. The plus, minus, close and cursor child views are added by
 * ReceiverManager.createCalibrationView and sit above what onDraw paints. The touch listeners call
 * invalidate after each change, so the bars are repainted from the new values.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

class CalibrationView extends FrameLayout {
	/**
	 * Source of screen size, card geometry and the three calibration values; they are read through
	 * this reference on each draw rather than copied, so a redraw shows the current ones.
	 */
	final ReceiverManager owner;
	/**
	 * The two label paints share size 20 and right alignment, so the 3 px dark stroke and the
	 * lighter fill fall on the same glyphs.
	 */
	Paint labelPaint;
	Paint labelOutlinePaint;
	Paint backgroundPaint;
	Paint frameStrokePaint;
	Paint sliderPaint;
	Paint borderPaint;
	Paint titlePaint;
	
	public CalibrationView(ReceiverManager parent, Context c) {
		super(c);
		owner = parent;
		
		FrameLayout frameImage = new FrameLayout(owner.service);
		frameImage.setBackgroundResource(R.drawable.calibration_frame_helper);
		frameImage.setLayoutParams(new FrameLayout.LayoutParams(owner.calibrationWidth, owner.calibrationHeight));
		frameImage.setTranslationX(owner.calibrationLeft);
		frameImage.setTranslationY(owner.calibrationTop);
		
		labelPaint = new Paint();
		labelPaint.setTextSize(20);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setARGB(220, 200, 200, 200);
		
		labelOutlinePaint = new Paint();
		labelOutlinePaint.setTextSize(20);
		labelOutlinePaint.setAntiAlias(true);
		labelOutlinePaint.setTextAlign(Paint.Align.RIGHT);
		labelOutlinePaint.setStyle(Paint.Style.STROKE);
		labelOutlinePaint.setStrokeWidth(3);
		labelOutlinePaint.setARGB(220, 0, 0, 0);
		
		// Used both for the card fill and for the rectangles that cover the unfilled right part of
		// each bar, so the cover blends into the card.
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setARGB(255, 232, 229, 220);
		
		frameStrokePaint = new Paint();
		frameStrokePaint.setAntiAlias(true);
		frameStrokePaint.setStyle(Paint.Style.STROKE);
		frameStrokePaint.setStrokeWidth(4);
		frameStrokePaint.setARGB(220, 0, 0, 0);
		
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		
		
		// The gray fill is the part of a bar left visible to show its value.
		sliderPaint = new Paint();
		sliderPaint.setAntiAlias(true);
		sliderPaint.setColor(Color.GRAY);
		sliderPaint.setStyle(Paint.Style.FILL);
		
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(5);
		
		titlePaint = new Paint();
		titlePaint.setTextSize(40);
		titlePaint.setAntiAlias(true);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setARGB(255, 0, 0, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//Title text
		canvas.drawText("Wii IR Calibrate", 
				owner.service.screenWidth - 10, 
				owner.service.screenHeight - 60, 
				labelOutlinePaint);
		// The fill is drawn after the outline at the same anchor, giving lighter text with a dark
		// edge; right alignment at screenWidth - 10 ends the text 10 px from the right edge, with
		// the baseline 60 px above the bottom.
		canvas.drawText("Wii IR Calibrate", 
				owner.service.screenWidth - 10, 
				owner.service.screenHeight - 60, 
				labelPaint);
		
		//Bounding values for frames
		int barLeftValue = owner.calibrationLeft + owner.minusColumnX + 80 + 30;
		// With showCalibration's geometry the bar runs from 30 px past the 80 px minus button
		// (calibrationLeft + 160) to 30 px before the plus button (calibrationLeft + 440), so
		// barWidth is 280.
		int barRightValue = owner.calibrationLeft + owner.plusColumnX - 30;
		int barWidth = barRightValue - barLeftValue;
		
		//Background frame
		canvas.drawRoundRect(new RectF(owner.calibrationLeft, 
				owner.calibrationTop, 
				owner.calibrationLeft + owner.calibrationWidth, 
				owner.calibrationTop + owner.calibrationHeight), 
				45, 45, backgroundPaint);
		canvas.drawRoundRect(new RectF(owner.calibrationLeft, 
				owner.calibrationTop, 
				owner.calibrationLeft + owner.calibrationWidth, 
				owner.calibrationTop + owner.calibrationHeight), 
				45, 45, frameStrokePaint);
		
		//Sensitivity
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.sensitivityRowY, 
				barRightValue, 
				owner.calibrationTop + owner.sensitivityRowY + 80), 
				45, 45, sliderPaint);
		// Sensitivity 1.0 maps to 0 and 3.0 to the full width: with barWidth 280 and sensitivity
		// 1.5, pointerX = 140 * 0.5 = 70, so the gray fill shows for the first 70 px.
		int pointerX = (int)(barWidth/2 * (owner.sensitivity - 1.0f));
		// Painting the card colour from the pointer to the bar's right end hides the rest of the
		// gray fill.
		canvas.drawRect(new RectF(pointerX + barLeftValue, 
				owner.calibrationTop + owner.sensitivityRowY, 
				barRightValue, 
				owner.calibrationTop + owner.sensitivityRowY + 80),
				backgroundPaint);
		
		//X Offset
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.xOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.xOffsetRowY + 80), 
				45, 45, sliderPaint);
		// barWidth/150 is integer division (280/150 = 1), so each offset unit moves the fill edge
		// one pixel from the bar centre: xOffset 0 fills half the bar, and xOffset 50 fills 190 of
		// the 280 px.
		int xLeftValue = barWidth/2 + (barWidth/150) * owner.xOffset;
		canvas.drawRect(new RectF(xLeftValue + barLeftValue, 
				owner.calibrationTop + owner.xOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.xOffsetRowY + 80), 
				backgroundPaint);
		
		//Y Offset
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.yOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.yOffsetRowY + 80), 
				45, 45, sliderPaint);
		int yLeftValue = barWidth/2 + (barWidth/150) * owner.yOffset;
		canvas.drawRect(new RectF(yLeftValue + barLeftValue, 
				owner.calibrationTop + owner.yOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.yOffsetRowY + 80),
				backgroundPaint);
		
		//Bars
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.sensitivityRowY, 
				barRightValue, 
				owner.calibrationTop + owner.sensitivityRowY + 80), 
				45, 45, borderPaint);
		// The outlines are stroked after the covers, so the cover rectangles cannot cut into them.
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.xOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.xOffsetRowY + 80), 
				45, 45, borderPaint);
		canvas.drawRoundRect(new RectF(barLeftValue, 
				owner.calibrationTop + owner.yOffsetRowY, 
				barRightValue, 
				owner.calibrationTop + owner.yOffsetRowY + 80), 
				45, 45, borderPaint);
		
		
		
		
		//Titles
		canvas.drawText("SENSIVITY", 
				barWidth/2 + barLeftValue, 
				owner.calibrationTop + owner.sensitivityRowY + 55, 
				titlePaint
				);
		// Each title is centred on its bar, with its baseline 55 px below the bar top and inside
		// the 80 px bar height.
		canvas.drawText("X OFFSET", 
				barWidth/2 + barLeftValue, 
				owner.calibrationTop + owner.xOffsetRowY + 55, 
				titlePaint
				);
		canvas.drawText("Y OFFSET", 
				(barWidth/2) + barLeftValue, 
				owner.calibrationTop + owner.yOffsetRowY + 55, 
				titlePaint
				);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
}
