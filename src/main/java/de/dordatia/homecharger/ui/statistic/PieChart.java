/*
 * A custom View that draws a ring chart. Each entry becomes a ring segment that starts at the top
 * and runs clockwise, with its percentage printed outside the ring, a legend row, and the first
 * one or two words of the centre text in the middle. setValues, clearData, addItem and
 * setCenterText all replace or extend the fields and invalidate, and onDraw reads only those
 * fields. The ratios and legend arrays must hold at least colors.length entries.
 */
package de.dordatia.homecharger.ui.statistic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.dordatia.homecharger.R;

import java.util.Arrays;

public class PieChart extends View {

	/**
	 * Words of the centre text, split on single spaces; only the first two are drawn.
	 */
	String[] labels = "default values".split(" ");
	int[] ratios = { 50, 25, 17, 8 };
	int[] colors = { 0xffff4444, 0xffffbb33, 0xff99cc00, 0xff33b5e5 };
	String[] legend = "Value Description 1,Value Description 2,Value Description 3,Value Description 4".split(",");

	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF outerRim = new RectF();
	private RectF innerRim = new RectF();
	private Path arcPath = new Path();

	public PieChart(Context context) {
		super(context);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setValues(String text, int[] ratios, int[] colors, String[] legend) {
		// "".split(" ") yields one empty string, so labels[0] still exists after clearData.
		this.labels = text.split(" ");
		this.ratios = ratios;
		this.colors = colors;
		this.legend = legend;

		invalidate();
	}

	public void clearData() {
		setValues("", new int[0], new int[0], new String[0]);
	}

	/**
	 * Appends one segment: its share in percent, its colour value and its legend text.
	 */
	public void addItem(String label, int value, int color) {
		// The new index comes from colors.length, and all three arrays grow by one in step.
		int n = colors.length;
		ratios = Arrays.copyOf(ratios, n + 1);
		ratios[n] = value;
		colors = Arrays.copyOf(colors, n + 1);
		colors[n] = color;
		legend = Arrays.copyOf(legend, n + 1);
		legend[n] = label;
		invalidate();
	}

	public void setCenterText(String text) {
		// Passes the current arrays back in, so only the centre text changes.
		setValues(text, ratios, colors, legend);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bg_color = getResources().getColor(R.color.chart_bg);
		canvas.drawColor(bg_color);
		int h = Math.min(getWidth(), getHeight());
		boolean isLandscape = getWidth() > getHeight();

		// draw values
		float fontsize = h * 0.04f;
		textPaint.setTextSize(fontsize);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		fillPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(h * 0.01f);
		linePaint.setColor(bg_color);

		outerRim.set(h * 0.2f, h * 0.2f, h * 0.8f, h * 0.8f);
		// Both rims are centred at 0.5h; the ring is 0.1h thick.
		innerRim.set(h * 0.3f, h * 0.3f, h * 0.7f, h * 0.7f);

		// -90 degrees is 12 o'clock on an Android canvas, and positive sweeps turn clockwise.
		float offset = -90;
		for (int i = 0; i < colors.length; i++) {
			// percentage to degrees
			float currRot = ratios[i] * 3.6f;
			arcPath.reset();
			arcPath.arcTo(outerRim, offset, currRot);
			// The inner arc runs backwards from the segment's end, so after close the path
			// outlines one closed ring segment.
			arcPath.arcTo(innerRim, offset + currRot, -currRot);
			arcPath.close();

			fillPaint.setColor(colors[i]);
			canvas.drawPath(arcPath, fillPaint);
			// A second pass strokes the outline in the background colour, 0.01h wide, to separate
			// neighbouring segments.
			canvas.drawPath(arcPath, linePaint);

			// Mid-angle of the segment, e.g. a first segment of 50 spans -90 to 90, so its
			// mid-angle is 0, x=1, y=0, and the text sits at (0.85h, 0.5h).
			double currAngle = Math.toRadians(offset + currRot / 2);
			float y = (float) Math.sin(currAngle);
			float x = (float) Math.cos(currAngle);
			// The alignment makes left and right labels extend away from the ring instead of over
			// it.
			textPaint.setTextAlign(x < -0.5 ? Paint.Align.RIGHT : x > 0.5 ? Paint.Align.LEFT : Paint.Align.CENTER);
			canvas.drawText(String.format("%2d %%", ratios[i]), (0.5f + x * 0.35f) * h, (0.5f + y * 0.35f) * h, textPaint);

			// legend
			fillPaint.setStrokeWidth(h * 0.02f);
			textPaint.setTextAlign(Paint.Align.LEFT);
			float offset_w = (isLandscape ? h * 0.8f : 0);
			// The legend layout is the same as in BarChart: right of the square in landscape,
			// below it in portrait, with rows 1.5 font sizes apart.
			float offset_h = (isLandscape ? (h - colors.length * fontsize) * 0.5f : h);
			offset_h += i * fontsize * 1.5f;
			canvas.drawLine(offset_w + h * 0.25f, offset_h, offset_w + h * 0.35f, offset_h, fillPaint);
			canvas.drawText(legend[i], offset_w + h * 0.4f, offset_h + fontsize * 0.25f, textPaint);

			// The next segment starts where this one ended.
			offset += currRot;
		}

		textPaint.setTextSize(h * 0.1f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(getResources().getColor(android.R.color.darker_gray));
		canvas.drawText(labels[0], h * 0.5f, h * 0.5f, textPaint);
		// The second word is drawn 0.1h lower, one centre-text height below the first.
		if (labels.length > 1) {
			canvas.drawText(labels[1], h * 0.5f, h * 0.6f, textPaint);
		}

	}

}
