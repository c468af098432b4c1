package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import net.obriro.android.R;

/**
 * This view renders a dashed curved line with an arrowhead at the end. It can
 * be used to connect other views, or points.
 * 
 * The line color, line thickness, dash width, dash gap, arrowhead width and
 * arrowhead height are configurable through XML attributes. The start,
 * control, and end points for the underlying
 * {@link Path#quadTo(float, float, float, float)} call are configurable through
 * XML attributes as well, either as dimensions or as fractions of the padded
 * view size. The line color, thickness, dash width, dash gap and the three
 * points can also be updated after construction.
 */
public final class CBCurvedLineArrowView extends View {
	
	/**
	 * Opaque black, used when no line color attribute is given.
	 */
	private final static int DEFAULT_LINE_COLOR = 0xFF000000;
	private final static int DEFAULT_LINE_THICKNESS_DP = 3;
	private final static int DEFAULT_LINE_DASH_WIDTH_DP = 10;
	private final static int DEFAULT_LINE_DASH_GAP_DP = 5;
	private final static int DEFAULT_ARROW_WIDTH_DP = 18;
	private final static int DEFAULT_ARROW_HEIGHT_DP = 13;
	
	private final Paint mPaint;
	private final PointF mStartPoint;
	private final PointF mControlPoint;
	private final PointF mEndPoint;
	private final Path mLinePath;
	private final Path mArrowPath;
	private final Path mTransformedArrowPath;

	/**
	 * The color of the line and the arrowhead.
	 */
	private int mLineColor;
	
	/**
	 * The thickness of the line, in pixels.
	 */
	private int mLineThickness;
	
	/**
	 * The width of each dash in the line, in pixels.
	 */
	private int mLineDashWidth;
	
	/**
	 * The space between dashes in the line, in pixels.
	 */
	private int mLineDashGap;
	
	/**
	 * The width of the arrowhead, in pixels.
	 */
	private int mArrowWidth;
	
	/**
	 * The height of the arrowhead, in pixels.
	 */
	private int mArrowHeight;
	
	/**
	 * The path effect for dashing the line.
	 */
	private DashPathEffect mDashPathEffect;
	
	/**
	 * NaN means the coordinate is held in pixels in the matching point. Any other value is a
	 * fraction of the padded size, reapplied by updatePath() on every size change.
	 */
	private float mStartPointXFraction;
	private float mStartPointYFraction;
	private float mControlPointXFraction;
	private float mControlPointYFraction;
	private float mEndPointXFraction;
	private float mEndPointYFraction;

	public CBCurvedLineArrowView(Context context) {
		this(context, null, 0);
	}
	
	public CBCurvedLineArrowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CBCurvedLineArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStartPoint = new PointF();
		mControlPoint = new PointF();
		mEndPoint = new PointF();
		mLinePath = new Path();
		mArrowPath = new Path();
		mTransformedArrowPath = new Path();
		
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Set defaults
		mLineColor = DEFAULT_LINE_COLOR;
		
		// Truncated to whole pixels: 3 dp at density 2.625 is 7.875, stored as 7.
		mLineThickness = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_THICKNESS_DP, displayMetrics);
		
		mLineDashWidth = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_DASH_WIDTH_DP, displayMetrics);
		
		mLineDashGap = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_DASH_GAP_DP, displayMetrics);
		
		mArrowWidth = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ARROW_WIDTH_DP, displayMetrics);
		
		mArrowHeight = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ARROW_HEIGHT_DP, displayMetrics);

		mStartPointXFraction = Float.NaN;
		mStartPointYFraction = Float.NaN;
		mControlPointXFraction = Float.NaN;
		mControlPointYFraction = Float.NaN;
		mEndPointXFraction = Float.NaN;
		mEndPointYFraction = Float.NaN;
		
		// Without attributes, all three points stay at (0, 0), so the line has no length.
		if (attrs != null) {
			final TypedArray xmlStyledAttributes = context.obtainStyledAttributes(attrs,
					R.styleable.CBCurvedLineArrowView);
			
			mLineColor = xmlStyledAttributes.getColor(
				R.styleable.CBCurvedLineArrowView_mustLineColor, mLineColor);
			
			mLineThickness = xmlStyledAttributes.getDimensionPixelSize(
				R.styleable.CBCurvedLineArrowView_mustLineThickness, mLineThickness);
			
			mLineDashWidth = xmlStyledAttributes.getDimensionPixelSize(
				R.styleable.CBCurvedLineArrowView_mustLineDashWidth, mLineDashWidth);
			
			mLineDashGap = xmlStyledAttributes.getDimensionPixelSize(
				R.styleable.CBCurvedLineArrowView_mustLineDashGap, mLineDashGap);
			
			mArrowWidth = xmlStyledAttributes.getDimensionPixelSize(
				R.styleable.CBCurvedLineArrowView_mustArrowWidth, mArrowWidth);
			
			mArrowHeight = xmlStyledAttributes.getDimensionPixelSize(
				R.styleable.CBCurvedLineArrowView_mustArrowHeight, mArrowHeight);
			
			TypedValue peekedValue;
			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustStartPointX);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				// Only dimension and fraction values are read; any other type leaves the
				// coordinate at 0 pixels. Each axis is read separately, so a point may mix a pixel
				// x with a fractional y.
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mStartPoint.x = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					// A base and parent base of 1 yield the bare fraction, so "50%" and "50%p"
					// both give 0.5.
					mStartPointXFraction = peekedValue.getFraction(1, 1);
				}
			}

			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustStartPointY);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mStartPoint.y = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					mStartPointYFraction = peekedValue.getFraction(1, 1);
				}
			}

			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustControlPointX);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mControlPoint.x = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					mControlPointXFraction = peekedValue.getFraction(1, 1);
				}
			}

			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustControlPointY);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mControlPoint.y = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					mControlPointYFraction = peekedValue.getFraction(1, 1);
				}
			}

			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustEndPointX);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mEndPoint.x = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					mEndPointXFraction = peekedValue.getFraction(1, 1);
				}
			}

			peekedValue = xmlStyledAttributes.peekValue(
				R.styleable.CBCurvedLineArrowView_mustEndPointY);
			if (peekedValue != null) {
				final int peekedValueType = peekedValue.type;
				if (peekedValueType == TypedValue.TYPE_DIMENSION) {
					mEndPoint.y = peekedValue.getDimension(displayMetrics);
				} else if (peekedValueType == TypedValue.TYPE_FRACTION) {
					mEndPointYFraction = peekedValue.getFraction(1, 1);
				}
			}
			xmlStyledAttributes.recycle();
		}
		// Order matters. updatePath() runs while the arrow path is still empty, so its arrow
		// transform is skipped; updateArrowPath() then builds the arrow and places it. The view
		// has no size yet, so fractional points sit on the padding until onSizeChanged()
		// recomputes them.
		updatePath();
		updateArrowPath();
		updateDashPathEffect();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		// Reapplies fractional points against the new size; pixel points stay where they are.
		updatePath();
	}
	
	public final void setLineColor(int lineColor) {
		mLineColor = lineColor;
		invalidate();
	}
	
	public final int getLineColor() {
		return mLineColor;
	}
	
	public final void setLineThickness(int lineThickness) {
		mLineThickness = lineThickness;
		// Only a redraw is needed, since onDraw() reads the stroke width from this field.
		invalidate();
	}
	
	public final int getLineThickness() {
		return mLineThickness;
	}
	
	public final void setLineDashWidth(int lineDashWidth) {
		mLineDashWidth = lineDashWidth;
		updateDashPathEffect();
	}
	
	public final int getLineDashWidth() {
		return mLineDashWidth;
	}
	
	public final void setLineDashGap(int lineDashGap) {
		mLineDashGap = lineDashGap;
		updateDashPathEffect();
	}
	
	public final int getLineDashGap() {
		return mLineDashGap;
	}
	
	/**
	 * Clears both fractions so the next size change does not overwrite the given pixels. Only the
	 * coordinates are copied, not the object.
	 */
	public final void setStartPoint(PointF startPoint) {
		mStartPointXFraction = Float.NaN;
		mStartPointYFraction = Float.NaN;
		mStartPoint.set(startPoint.x, startPoint.y);
		updatePath();
	}
	
	/**
	 * Returns a copy; changing it has no effect on the view.
	 */
	public final PointF getStartPoint() {
		return new PointF(mStartPoint.x, mStartPoint.y);
	}
	
	public final void setControlPoint(PointF controlPoint) {
		mControlPointXFraction = Float.NaN;
		mControlPointYFraction = Float.NaN;
		mControlPoint.set(controlPoint.x, controlPoint.y);
		updatePath();
	}
	
	public final PointF getControlPoint() {
		return new PointF(mControlPoint.x, mControlPoint.y);
	}
	
	public final void setEndPoint(PointF endPoint) {
		mEndPointXFraction = Float.NaN;
		mEndPointYFraction = Float.NaN;
		mEndPoint.set(endPoint.x, endPoint.y);
		updatePath();
	}
	
	public final PointF getEndPoint() {
		return new PointF(mEndPoint.x, mEndPoint.y);
	}
	
	private final void updatePath() {
		final int width = getWidth();
		final int height = getHeight();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();
		// Example: width 200 with 10 pixels of padding on each side gives 180, and a fraction of
		// 0.5 puts the point at 10 + 90 = 100.
		final int paddedWidth = width - (paddingLeft + paddingRight);
		final int paddedHeight = height - (paddingTop + paddingBottom);
		
		if (!Float.isNaN(mStartPointXFraction)) {
			mStartPoint.x = paddingLeft + paddedWidth * mStartPointXFraction;
		}
		if (!Float.isNaN(mStartPointYFraction)) {
			mStartPoint.y = paddingTop + paddedHeight * mStartPointYFraction;
		}
		if (!Float.isNaN(mControlPointXFraction)) {
			mControlPoint.x = paddingLeft + paddedWidth * mControlPointXFraction;
		}
		if (!Float.isNaN(mControlPointYFraction)) {
			mControlPoint.y = paddingTop + paddedHeight * mControlPointYFraction;
		}
		if (!Float.isNaN(mEndPointXFraction)) {
			mEndPoint.x = paddingLeft + paddedWidth * mEndPointXFraction;
		}
		if (!Float.isNaN(mEndPointYFraction)) {
			mEndPoint.y = paddingTop + paddedHeight * mEndPointYFraction;
		}
		
		mLinePath.reset();
		mLinePath.moveTo(mStartPoint.x, mStartPoint.y);
		mLinePath.quadTo(mControlPoint.x, mControlPoint.y, mEndPoint.x, mEndPoint.y);
		
		// The arrow follows the end of the line, so it must be replaced whenever the line changes.
		updateTransformedArrowPath();
		invalidate();
	}
	
	/**
	 * This method builds the untransformed arrowhead: a triangle whose tip is
	 * at the origin, pointing along the positive X axis.
	 */
	private final void updateArrowPath() {
		// Example: an arrow width of 18 and height of 13 give base corners at (-18, -6.5) and
		// (-18, 6.5).
		final float verticalCenter = mArrowHeight * .5F;
		
		mArrowPath.reset();
		mArrowPath.moveTo(-mArrowWidth, -verticalCenter);
		mArrowPath.lineTo(-mArrowWidth, verticalCenter);
		mArrowPath.lineTo(0, 0);
		mArrowPath.lineTo(-mArrowWidth, -verticalCenter);
		mArrowPath.close();
		updateTransformedArrowPath();
		invalidate();
	}
	
	/**
	 * Moves the arrowhead to the end of the line and rotates it along the
	 * line's tangent there.
	 */
	private final void updateTransformedArrowPath() {
		// Guards the call made from updatePath() before the arrowhead has been built.
		if (mArrowPath.isEmpty()) return;
		mTransformedArrowPath.reset();
		mTransformedArrowPath.set(mArrowPath);
		final Matrix arrowTransformationMatrix = new Matrix();
		// The matrix at full length holds the end point and the end tangent, so the tip lands on
		// the end point, pointing along the curve. For a zero-length line, getMatrix() returns
		// false and leaves the identity matrix, so the arrow stays at the origin.
		final PathMeasure linePathMeasure = new PathMeasure(mLinePath, false);
		linePathMeasure.getMatrix(linePathMeasure.getLength(), arrowTransformationMatrix, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
		mTransformedArrowPath.transform(arrowTransformationMatrix);
	}
	
	/**
	 * Phase 0, so the pattern starts with a full dash at the start point.
	 */
	private final void updateDashPathEffect() {
		// Update the dash pattern to be 'on' for the width specified and
		// 'off' for the gap specified
		mDashPathEffect = new DashPathEffect(new float[] { mLineDashWidth, mLineDashGap }, 0);
		invalidate();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// Nothing is drawn until the view has a size, even if all points are given in pixels.
		if (width == 0 || height == 0) return;
		
		mPaint.setColor(mLineColor);
		
		// Paint a dashed path of the line
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mLineThickness);
		mPaint.setPathEffect(mDashPathEffect);
		canvas.drawPath(mLinePath, mPaint);
		
		// Paint a filled-in arrow path, representing an arrowhead at the end of
		// the line
		mPaint.setStyle(Paint.Style.FILL);
		// Drawn with the same paint and color as the line. The style changes and the dash effect
		// is cleared, so only the stroke width is still set on the paint.
		mPaint.setPathEffect(null);
		canvas.drawPath(mTransformedArrowPath, mPaint);
	}
	
}
