package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.BitSet;

/**
 * The driver screen's bit grid: one cell per report bit, eight a byte, lit where the last report
 * has the bit set and framed where the selected control uses it. Touching a cell adds it to the
 * selected control's bits or takes it away. The slider sets how many bytes are shown, so fewer
 * bytes get larger cells.
 */
public class LedGridView extends FrameLayout implements SliderChangeListener {
	
	USBJoystickCenter center;
	
	TextView analyseHeader;
	DrawerSliderView slider;
	
	// One entry per bit, 0 or 1; its length sets the number of cells.
	int[] buffer = new int[0];
	JoystickData control;
	
	int headerHeight = 40;
	int sliderWidth = 80;
	int cellSize = 0;
	int bytesPerRow = 1;
	
	Paint paint = new Paint();
	
	public LedGridView(USBJoystickCenter aCenter, Context context) {
		super(context);
		this.center = aCenter;
		// A FrameLayout draws nothing of its own unless told to.
		setWillNotDraw(false);
		
		if (center.smallScreen) {
			headerHeight = 20;
			sliderWidth = 40;
		}
		
		analyseHeader = new TextView(context);
		analyseHeader.setTextColor(Color.WHITE);
		analyseHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		addView(analyseHeader);
		
		slider = new DrawerSliderView(center, context);
		LayoutParams sliderParams = new LayoutParams(sliderWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		sliderParams.topMargin = headerHeight;
		slider.setLayoutParams(sliderParams);
		slider.setListener(this);
		addView(slider);
	}
	
	public void setBuffer(int[] emptyBuffer) {
		buffer = emptyBuffer;
	}
	
	/**
	 * Copies a report's bits into the grid; bits past its end are not shown.
	 */
	public void setBits(int[] bits) {
		for (int i = 0; i < buffer.length && i < bits.length; i++) {
			buffer[i] = bits[i];
		}
	}
	
	/**
	 * The control whose bits are framed and set by touch; null for none.
	 */
	public void setControl(JoystickData selectedControl) {
		control = selectedControl;
		showControlBits();
		invalidate();
	}
	
	private void showControlBits() {
		if (control != null) analyseHeader.setText("Bits: " + control.getBits());
		else analyseHeader.setText("");
	}
	
	public void onValueChanged(View sender, int value) {
		invalidate();
	}
	
	private int shownBytes() {
		// A partial byte at the end of buffer is not shown; for example, 20 entries give 2 bytes
		// at most.
		return Math.min(slider.getPosition(), buffer.length / 8);
	}
	
	/**
	 * Picks the bytes per row that give the largest cells for the shown bytes in the space left of
	 * the slider and below the header.
	 */
	private void layoutCells() {
		int width = getWidth() - sliderWidth;
		int height = getHeight() - headerHeight;
		cellSize = 0;
		// Example: 8 bytes in 640 by 400 px give 50 px cells at one byte a row, against 40 px at
		// two. Only a strictly larger size wins, so ties keep fewer bytes per row. With no shown
		// bytes, cellSize stays 0.
		for (int perRow = 1; perRow <= shownBytes(); perRow++) {
			int rows = (shownBytes() + perRow - 1) / perRow;
			int size = Math.min(width / (perRow * 8), height / rows);
			if (size > cellSize) {
				cellSize = size;
				bytesPerRow = perRow;
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutCells();
		// Nothing is drawn until there is at least one shown byte and room for cells of a pixel or
		// more.
		if (cellSize == 0) return;
		
		for (int i = 0; i < shownBytes() * 8; i++) {
			int x = (i % (bytesPerRow * 8)) * cellSize;
			int y = headerHeight + (i / (bytesPerRow * 8)) * cellSize;
			
			paint.setStyle(Paint.Style.FILL);
			if (buffer[i] == 1) paint.setColor(Color.rgb(255, 60, 60));
			else paint.setColor(Color.rgb(25, 25, 32));
			// The 2 px inset on each side leaves a gap between cells.
			canvas.drawRect(x + 2, y + 2, x + cellSize - 2, y + cellSize - 2, paint);
			
			if (control != null && control.getBits().get(i)) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(Color.YELLOW);
				canvas.drawRect(x + 2, y + 2, x + cellSize - 2, y + cellSize - 2, paint);
			}
		}
	}
	
	/**
	 * Returns the bit index of the cell at x, y, or -1 outside the cells.
	 */
	private int cellAt(int x, int y) {
		layoutCells();
		if (cellSize == 0 || x < 0 || y < headerHeight) return -1;
		int column = x / cellSize;
		int row = (y - headerHeight) / cellSize;
		// Touches right of the last column map to no cell.
		if (column >= bytesPerRow * 8) return -1;
		int index = row * bytesPerRow * 8 + column;
		if (index >= shownBytes() * 8) return -1;
		return index;
	}
	
	/**
	 * Touching a cell flips that bit in the selected control's bits. Its extra bits take the state
	 * those bits have in the last report, which is what a button counts as pressed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && control != null) {
			int index = cellAt((int) event.getX(), (int) event.getY());
			if (index != -1) {
				// The mask is cloned so the control's current BitSet is not changed in place;
				// setBits then recomputes the covered bytes.
				BitSet bits = (BitSet) control.getBits().clone();
				bits.flip(index);
				BitSet state = ByteUtils.fromBitArray(buffer);
				// extraBits becomes the last report's state of exactly the masked bits.
				state.and(bits);
				control.setBits(bits);
				control.setExtraBits(state);
				showControlBits();
				invalidate();
			}
		}
		// Always true, so the view keeps getting the rest of this gesture's events.
		return true;
	}
}
