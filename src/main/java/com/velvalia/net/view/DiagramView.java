/*
 * Draws a line chart of a value series: a baseline along the bottom padding, a vertical guide from
 * each point down to it that is alternately solid and dashed, segments joining consecutive points
 * over a gradient-filled area, each value's text above a point bitmap, and the date labels
 * beneath. initData stores the two lists, finds their extremes and builds the paints, path and
 * bitmap that onDraw uses, so it has to run before the view is first drawn. onDraw reads the
 * paddings and spacing again on every pass and paints in a fixed order, so the point bitmaps sit
 * over the lines and the fill.
 */
package com.velvalia.net.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.velvalia.net.R;

import java.util.ArrayList;

public class DiagramView extends View{
	
	private Context context;
	/**
	 * Y values, one chart point per index; index i is placed at x = paddingXLeft + xspace * i.
	 */
	private ArrayList<Double> values;
	/**
	 * Labels along the x-axis; their count sets the horizontal spacing that the values use too.
	 */
	private ArrayList<String> dates;
	private Path path;
	private int fineLineColor = 0x5FAAAAAA;
	private int greenLineColor = 0xFF79B203;
	private int blackColor = 0xff000000;
	/**
	 * Largest value, but never below 0.0 because the search starts from zero; it maps to
	 * paddingYTop.
	 */
	private double maxValue;
	/**
	 * Smallest value; it maps to three fifths of the way down the plot height.
	 */
	private double minValue;
	private int maxYPosition;
	private int minYPosition;
	/**
	 * Pixel gap between neighbouring points, recomputed on each draw.
	 */
	private int xspace;
	private int paddingXLeft;
	private int paddingXRight;
	private int paddingYTop;
	private int paddingYBottom;
	private Paint datePaint;
	private Paint valuePaint;
	private Paint brokenLinePaint;
	private Paint vSolidLinePaint;
	private Paint bigLinePaint;
	private Paint vDottedlinePaint;
	private Paint framPanint;
	private Bitmap pointBitmap;
	
	public DiagramView(Context context) {
		super(context);
		this.context = context;
	}
	
	public DiagramView(Context context, AttributeSet attrset) {
		super(context, attrset);
		this.context = context;
	}
	
	public DiagramView(Context context, AttributeSet attrset, int defStyle){
		super(context, attrset, defStyle);
		this.context = context;
	}
	
	public void initData(ArrayList<Double> values, ArrayList<String> dates){
		this.values = values;
		this.dates = dates;
		init();
	}
	
	private void init(){
		maxValue = 0.0;
		for(int i = 0; i < values.size(); i++){
			double temp = 0.0;
			temp = values.get(i);
			if(temp > maxValue){
				maxValue = temp;
			}
		}
		// Starting from maxValue means this search can only lower the bound.
		minValue = maxValue;
		for(int i = 0; i < values.size(); i++){
			double temp = 0;
			temp = values.get(i);
			if(temp < minValue){
				minValue = temp;
			}
		}
		float size = 10.0f;
		datePaint = new Paint();
		datePaint.setStrokeWidth(0.1f * size);
		datePaint.setTextSize(getResources().getDimension(R.dimen.diagram_date_text_size));
		datePaint.setTextAlign(Paint.Align.CENTER);
		datePaint.setColor(blackColor);
		
		valuePaint = new Paint();
		valuePaint.setStrokeWidth(0.1f * size);
		valuePaint.setTextSize(getResources().getDimension(R.dimen.diagram_values_text_size));
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(greenLineColor);
		
		brokenLinePaint = new Paint();
		brokenLinePaint.setStrokeWidth(0.1f * size);
		brokenLinePaint.setColor(greenLineColor);
		brokenLinePaint.setAntiAlias(true);
		
		vSolidLinePaint = new Paint();
		vSolidLinePaint.setStrokeWidth(0.1f * size);
		vSolidLinePaint.setColor(fineLineColor);
		
		vDottedlinePaint = new Paint();
		vDottedlinePaint.setStyle(Paint.Style.STROKE);
		vDottedlinePaint.setColor(fineLineColor);
		// Dash pattern of on/off lengths 1, 2, 4 and 8 pixels, starting 1 pixel into the pattern;
		// the guides at odd indices use it.
		PathEffect effects = new DashPathEffect(new float[]{1, 2, 4, 8},1);
		vDottedlinePaint.setPathEffect(effects);
		
		bigLinePaint = new Paint();
		bigLinePaint.setStrokeWidth(0.4f * size);
		bigLinePaint.setColor(fineLineColor);
		bigLinePaint.setAntiAlias(true);
		
		// Fill paint for the area under the line; onDraw gives it a vertical gradient shader on
		// each pass.
		framPanint = new Paint();
		framPanint.setAntiAlias(true);
		framPanint.setStrokeWidth(2);
		
		// Reused by drawStraightLine for the filled area, which resets it on each draw.
		path = new Path();
		
		pointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_point_blue);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The gradient runs from the top to the bottom of the view, with the same green fading
		// from alpha 100 to alpha 10; with null positions the three colours are spread evenly.
		Shader mShader = new LinearGradient(0, 0, 0, getHeight(),
				new int[] {Color.argb(100, 0x79, 0xaf, 0x03),Color.argb(45, 0x79, 0xaf, 0x03),Color.argb(10, 0x79, 0xaf, 0x03)},
                null, Shader.TileMode.CLAMP);
		framPanint.setShader(mShader);
		
		paddingXLeft = (int) getResources().getDimension(R.dimen.diagram_padding_x_left);
		paddingXRight = (int) getResources().getDimension(R.dimen.diagram_padding_x_right);
		paddingYTop = (int) getResources().getDimension(R.dimen.diagram_padding_y_top);
		paddingYBottom = (int) getResources().getDimension(R.dimen.diagram_padding_y_bottom);
		
		// Integer pixel gap. For example, a width of 600, paddings of 30 and 30, and five dates
		// give 540 / 4 = 135.
		xspace = (getWidth() - paddingXLeft - paddingXRight)/(dates.size() - 1);
		maxYPosition = paddingYTop;
		// the value range spans the top three fifths of the drawing height
		minYPosition = (getHeight() - paddingYBottom - paddingYTop)/5*3 + paddingYTop;
		
		// Later calls paint over earlier ones, so the point bitmaps land on top of the line and
		// fill, and the dates are drawn last.
		drawBigLine(canvas);
		drawStraightLine(canvas);
		drawCicle(canvas);
		drawDate(canvas);
	}
	
	private void drawStraightLine(Canvas canvas){
		int xposition = 0;
		int yposition = 0;
		
		int prevXPositon = 0;
		int prevYPostion = 0;
		for(int i = 0; i < values.size(); i++){
			xposition = paddingXLeft + xspace * i;
			// Linear map from value to pixel: the plot height covers 5/3 of the value range, so
			// maxValue lands at paddingYTop and minValue three fifths of the way down. For
			// example, with height 500, top 20, bottom 80, max 10 and min 4: 400 / 10 gives 40 px
			// per unit, so value 7 sits at 40 * 3 + 20 = 140 and value 4 at 260.
			yposition = (int)((getHeight() - paddingYTop-paddingYBottom)/((maxValue - minValue)/3.0*5.0)*
						(maxValue - values.get(i))) + paddingYTop;
			// Even indices get a solid guide and odd ones get the dashed paint, each running down
			// to the baseline.
			if(i % 2 == 0){
				canvas.drawLine(xposition, yposition, 
						xposition, getHeight() - paddingYBottom, vSolidLinePaint);
			}else{
				Path tempPath = new Path();
				tempPath.moveTo(xposition, yposition);
				tempPath.lineTo(xposition, getHeight() - paddingYBottom);
				tempPath.close();
				canvas.drawPath(tempPath, vDottedlinePaint);
			}
			if(i != 0){
			canvas.drawLine(prevXPositon, prevYPostion, 
					xposition, yposition, brokenLinePaint);
			}
			// The shared path is cleared of the last draw's contour, starts at the first point and
			// follows the same points as the broken line.
			if(i == 0){
				path.reset();
				path.moveTo(xposition, yposition);
			}else{
				path.lineTo(xposition, yposition);
			}
			// After the last point the contour drops to the baseline, runs back to the left
			// padding and closes, outlining the area under the line for the gradient fill.
			if(i == values.size()-1){
				path.lineTo(xposition, getHeight() - paddingYBottom);
				path.lineTo(paddingXLeft, getHeight() - paddingYBottom);
				path.close();
				canvas.drawPath(path, framPanint);
			}
			
			// The text is centred above the point, lifted by half the bitmap height plus 3 px so
			// that it clears the icon.
			canvas.drawText(values.get(i)+"", xposition, yposition - pointBitmap.getHeight()/2-3, valuePaint);
			
			prevXPositon = xposition;
			prevYPostion = yposition;
		}
		
	}
	
	private void drawBigLine(Canvas canvas){
		canvas.drawLine(paddingXLeft, getHeight() - paddingYBottom, 
				getWidth()-paddingXRight, getHeight() - paddingYBottom, bigLinePaint);
	}
	
	private void drawCicle(Canvas canvas){
		int xposition = 0;
		int yposition = 0;
		for(int i = 0; i < values.size(); i++){
			xposition = paddingXLeft + xspace * i;
			// Same mapping as in drawStraightLine, so each bitmap is centred exactly on a vertex
			// of the line.
			yposition = (int)((getHeight() - paddingYTop-paddingYBottom)/((maxValue - minValue)/3.0*5.0)*
						(maxValue - values.get(i))) + paddingYTop;
			canvas.drawBitmap(pointBitmap, xposition - pointBitmap.getWidth()/2, yposition - pointBitmap.getHeight()/2, null);
		}
	}
	
	private void drawDate(Canvas canvas){
		int xposition = 0;
		int yposition = 0;
		for(int i = 0; i < dates.size(); i++){
			xposition = paddingXLeft + xspace * i;
			// Dates sit in the bottom padding, a quarter of its height above the view's lower
			// edge, centred on each point's x.
			yposition = getHeight() - paddingYBottom/4;
			canvas.drawText(dates.get(i),xposition, yposition, datePaint);
		}
	}
}
