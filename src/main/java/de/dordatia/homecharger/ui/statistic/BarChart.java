/*
 * A custom View that paints up to two stacked vertical bars on a square whose side is the shorter
 * view edge, with horizontal grid lines and a colour legend. Callers either replace all data
 * through setValues or start from clearData and append segments with addItem. Each of these stores
 * the arrays in the fields and invalidates, and onDraw repaints only from the fields. For every
 * label, onDraw loops over colors.length, so every ratios row and the legend must have at least
 * that many entries.
 */
package de.dordatia.homecharger.ui.statistic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.dordatia.homecharger.R;

import java.util.Arrays;

/**
 * Draws one stacked percentage bar per label (at most two) sharing colors and a legend. The fields hold placeholder
 * values until setValues.
 */
public class BarChart extends View {

	String[] labels = "Column 1,Column 2".split(",");
	int[][] ratios = { { 40, 30, 20, 10 }, { 50, 25, 17, 8 } };
	/**
	 * ARGB colour ints, one per segment; their count sets how many segments each bar and the
	 * legend draw.
	 */
	int[] colors = { 0xffff4444, 0xffffbb33, 0xff99cc00, 0xff33b5e5 };
	String[] legend = "Value Description 1,Value Description 2,Value Description 3,Value Description 4".split(",");

	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * colors are colour values. Both value arrays and the legend need at least
	 * colors.length entries, or drawing throws.
	 */
	public void setValues(String row1, int[] val1, String row2, int[] val2, int[] colors, String[] legend) {
		this.labels = new String[] { row1, row2 };
		this.ratios = new int[][] { val1, val2 };
		this.colors = colors;
		this.legend = legend;

		invalidate();
	}

	/**
	 * Leaves one empty bar without a label; addItem stacks segments onto it.
	 */
	public void clearData() {
		labels = new String[] { "" };
		ratios = new int[][] { new int[0] };
		colors = new int[0];
		legend = new String[0];
		invalidate();
	}

	public void addItem(String label, int value, int color) {
		// The new index comes from colors.length, so after clearData it starts at 0 and all three
		// arrays grow in step; only the first bar's row is extended.
		int n = colors.length;
		ratios[0] = Arrays.copyOf(ratios[0], n + 1);
		ratios[0][n] = value;
		colors = Arrays.copyOf(colors, n + 1);
		colors[n] = color;
		legend = Arrays.copyOf(legend, n + 1);
		legend[n] = label;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int bg_color = getResources().getColor(R.color.chart_bg);
		canvas.drawColor(bg_color);
		// Every coordinate is a fraction of h, e.g. on a 1080x600 view h is 600 and the chart is
		// treated as landscape.
		int h = Math.min(getWidth(), getHeight());
		boolean isLandscape = getWidth() > getHeight();

		// create grid
		textPaint.setColor(getResources().getColor(android.R.color.darker_gray));
		canvas.drawLine(h * 0.1f, h * 0.1f, h * 0.9f, h * 0.1f, textPaint);
		canvas.drawLine(h * 0.1f, h * 0.5f, h * 0.9f, h * 0.5f, textPaint);
		canvas.drawLine(h * 0.1f, h * 0.9f, h * 0.9f, h * 0.9f, textPaint);

		// draw values
		float ln_thickness = h * 0.1f;
		float fontsize = h * 0.04f;
		textPaint.setTextSize(fontsize);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		float border_h = h * 0.9f;
		// Current top of each bar, starting on the bottom grid line at 0.9h and moving up as
		// segments are stacked.
		float[] vPos = { border_h, border_h };
		float[] vXPos = { h * 0.25f, h * 0.75f };
		float[] vTxtHRPos = { h * 0.3f, h * 0.8f };

		// Bars are drawn as lines stroked 0.1h wide rather than as filled rectangles.
		fillPaint.setStyle(Paint.Style.STROKE);

		for (int c = 0; c < labels.length; c++) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(labels[c], vXPos[c], vPos[c] + fontsize, textPaint);

			for (int i = 0; i < colors.length; i++) {
				fillPaint.setColor(colors[i]);
				fillPaint.setStrokeWidth(ln_thickness);
				// Each percent is 0.8h/100 tall, so 100 reaches the top grid line; e.g. h=600 and
				// ratio 40 gives 192 px, so the segment top is 540-192=348.
				float nextPos = vPos[c] - ratios[c][i] * (h * 0.8f) / 100f;
				canvas.drawLine(vXPos[c], nextPos, vXPos[c], vPos[c], fillPaint);
				textPaint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(String.format("%2d %%", ratios[c][i]), vTxtHRPos[c], nextPos + fontsize, textPaint);
				vPos[c] = nextPos;

				// legend
				fillPaint.setStrokeWidth(h * 0.02f);
				textPaint.setTextAlign(Paint.Align.LEFT);
				// The legend is drawn inside the per-bar loop, so it is painted once per bar at
				// the same spot. In landscape it moves right by 0.8h and is roughly centred
				// vertically, e.g. h=600 with four colours and fontsize 24 gives a start of
				// (600-96)*0.5=252 and rows 36 px apart. In portrait it starts at y=h, below the
				// square.
				float offset_w = (isLandscape ? h * 0.8f : 0);
				float offset_h = (isLandscape ? (h - colors.length * fontsize) * 0.5f : h);
				offset_h += i * fontsize * 1.5f;
				canvas.drawLine(offset_w + h * 0.25f, offset_h, offset_w + h * 0.35f, offset_h, fillPaint);
				canvas.drawText(legend[i], offset_w + h * 0.4f, offset_h + fontsize * 0.25f, textPaint);
			}

		}
	}

}
