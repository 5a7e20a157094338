package com.cyvoto.bluenrg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last 256 signed byte samples as one connected line, oldest on the left.
 */
public class EcgGraph extends View {
	private byte[] buffer   = null;
	private Paint paint     = null;
	
	private int yZero = 0;
	private float yMultiplier = 0;
	private float xMultiplier = 0;
	
	// Backup of current size
	private int currentWidth = 0;
	private int currentHeight = 0;
	

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public EcgGraph(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
				
		// Create a backup buffer......
		buffer = new byte[256];
		for (int i=0; i<buffer.length; i++)
			buffer[i] = 0;
	}
	
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
        // Frame around the view
        canvas.drawRect(1, 1, currentWidth-1, currentHeight-1, paint);

        // Connect consecutive samples with lines
        for (int i = 1; i<buffer.length; i++) {
            // For example, with height 256, yZero is 128 and yMultiplier is 1, so sample -128 maps
            // to y 256 and 127 to y 1.
            canvas.drawLine((i-1) * xMultiplier, yZero - buffer[i-1] * yMultiplier, i * xMultiplier, yZero - buffer[i] * yMultiplier, paint);
        }
		super.onDraw(canvas);
	} 
	
	
	/**
	 * @param w
	 * @param h
	 * @param oldw
	 * @param oldh
	 */
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		// Scales are recomputed only on an actual size change. Before the first layout both
		// multipliers are 0 and every point lands on the origin.
		if ((w != currentWidth) || (h != currentHeight)) {
			currentWidth = w;
			currentHeight = h;
			
			// Zero line sits in the middle of the view; signed byte samples go above and below it
			yZero = h/2;

			// The 256 possible byte values span the full height
			yMultiplier = h/256f;			
			
			// The 256 buffered samples span the full width
			xMultiplier = (w)/256f;

		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	/**
	 * Shifts new samples into the graph data buffer and invalidates the view to be repainted
	 * @param sensorBuffer
	 */
	public void updateBuffer(byte[] sensorBuffer) {
		// Drop the oldest samples and append the new ones at the end
		for (int i=0; i<buffer.length; i++) {
			// sensorBuffer may hold at most 256 bytes, or the index goes negative. With 10 new
			// samples, old 10..255 move to 0..245 and the new ones fill 246..255.
			if (i<(buffer.length-sensorBuffer.length)) 
				buffer[i]=buffer[i+sensorBuffer.length];			
			
			else {
				buffer[i] = sensorBuffer[i-(buffer.length-sensorBuffer.length)];			
			}
		}
		invalidate();
	}
}
