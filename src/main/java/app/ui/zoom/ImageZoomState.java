package app.ui.zoom;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

/** Holds the display area, scale limits and translation of a zoomable view. */
public class ImageZoomState {

	/**
	 * The current transform; clampToBounds keeps its scale and translation inside the limits set
	 * on this object.
	 */
	protected final Matrix matrix = new Matrix();
	protected RectF displayRect = new RectF();
	protected float viewWidth = 0f;
	protected float viewHeight = 0f;

	private float minScaleY = 1.0f;
	private float maxScaleY = Float.MAX_VALUE;

	private float minScaleX = 1.0f;
	private float maxScaleX = Float.MAX_VALUE;

	private float scaleX = 1.0f;
	private float scaleY =1.0f;

	private float transX = 0.0f;
	private float transY = 0.0f;

	private float marginX = 0.0f;
	private float marginY = 0.0f;

	protected Matrix tempMatrix = new Matrix();

	/**
	 * Scratch buffer shared by all clampToBounds calls, so nine floats are not allocated each
	 * time.
	 */
	protected final float[] matrixValues = new float[9];

	/**
	 * Copies aMatrix in, clamps it and writes the clamped values back into aMatrix, so the
	 * caller's matrix is changed in place and is also the instance returned.
	 */
	public Matrix applyMatrix(final Matrix aMatrix, final View aView, final boolean doInvalidate){

		matrix.set(aMatrix);

		// keep scale and translation inside the allowed limits
		this.clampToBounds(matrix, this.displayRect);

		if (doInvalidate){
			aView.invalidate();
		}
		aMatrix.set(matrix);

		return aMatrix;
	}

	/** Sets the display area from its offsets to the left, top, right and bottom edges of the view. */
	public void setRect(final float left, final float top, final float right, final float bottom) {

		// right and bottom are distances from the view's far edges, so viewWidth and viewHeight
		// must be set first; e.g. width 1080 with left 40 and right 20 gives an area from 40 to
		// 1060.
		displayRect.set(left, top, this.viewWidth - right, this.viewHeight - bottom);

	}

	/** Return the position and dimension of the displayed image. */
	public RectF getDisplayRect() {
		return displayRect;
	}

	/** Returns the current matrix. */
	public Matrix getMatrix() {
		return matrix;
	}

	/** Writes the current matrix, scaled around the given pivot, into out. */
	public void getScaleMatrix(final float newScaleX, final float newScaleY,
							   final float pivotX, final float pivotY, final Matrix out){

		// out is overwritten with the current matrix plus the pivoted scale; the stored matrix is
		// untouched and the result is not clamped.
		out.reset();
		out.set(this.matrix);

		// Perform a pivoted scaling operation.
		out.postScale(newScaleX, newScaleY, pivotX, pivotY);

	}

	public float getScaleX(){
		return this.scaleX;
	}

	public float getScaleY(){ return this.scaleY; }

	/** Returns true if no margins are set. */
	public boolean hasNoMargin(){
		// Negative margins count as no margin.
		return this.marginX <= 0.0f && this.marginY <= 0.0f;
	}

	/** Returns the smallest of the width and height dimensions of the displayed image. */
	public float getMinDimension() { return Math.min(displayRect.width(), displayRect.height());}

	/** Limits scale and translation of the matrix to the allowed ranges for the given area. */
	public void clampToBounds(final Matrix m, final RectF r){

		m.getValues(matrixValues);

		final float translateX = matrixValues[Matrix.MTRANS_X];
		final float newScaleX = matrixValues[Matrix.MSCALE_X];
		final float translateY = matrixValues[Matrix.MTRANS_Y];
		final float newScaleY = matrixValues[Matrix.MSCALE_Y];

		// Each axis is clamped to [min, max]; max is applied last, so it wins if min exceeds max.
		// With limits 1 and 4, a scale of 5 becomes 4 and 0.5 becomes 1.
		this.scaleX = Math.min(Math.max(minScaleX, newScaleX), maxScaleX);
		this.scaleY = Math.min(Math.max(minScaleY, newScaleY), maxScaleY);

		// A null area counts as zero size, leaving translation limited only by the margins.
		final float displayWidth = r != null ? r.width() : 0;
		final float displayHeight = r != null ? r.height() : 0;

		// X translation may run from -(width * (scale - 1)) - marginX to marginX; e.g. width 1000,
		// scale 2 and no margin allow -1000 to 0.
		this.transX = Math.min(Math.max(translateX, -displayWidth * (scaleX - 1) - marginX), marginX);
		this.transY = Math.max(Math.min(translateY, displayHeight * (scaleY - 1) + marginY), -marginY);

		// Only the scale and translation entries are replaced; skew and perspective values read
		// from m are written back unchanged.
		matrixValues[Matrix.MTRANS_X] = transX;
		matrixValues[Matrix.MSCALE_X] = scaleX;
		matrixValues[Matrix.MTRANS_Y] = transY;
		matrixValues[Matrix.MSCALE_Y] = scaleY;

		m.setValues(matrixValues);
	}

	/** Returns true if both axes are at their minimum scale. */
	public boolean isAtMinScale(){
		return this.isScaleXAtMin() && this.isScaleYAtMin();
	}

	/** Returns true if the x scale is at its minimum and that minimum is not above 1. */
	public boolean isScaleXAtMin(){
		// Written with negations, so this is false whenever minScaleX exceeds 1, even at that
		// minimum.
		return !(this.scaleX > this.minScaleX) && !(minScaleX > 1.0f);
	}

	/** Returns true if the y scale is at its minimum and that minimum is not above 1. */
	public boolean isScaleYAtMin(){
		return !(this.scaleY > this.minScaleY) && !(minScaleY > 1.0f);
	}

	/** Translates the matrix so that the given point moves to the top left of the display area. */
	public void translateToPoint(final float[] points, final View v){

		// Works on tempMatrix so the stored matrix changes only through applyMatrix, which also
		// clamps it.
		final Matrix m = this.tempMatrix;
		m.reset();
		m.set(this.matrix);

		// points needs at least two values; e.g. point (300, 200) with the area at (40, 20) shifts
		// by (-260, -180) before clamping, so the point may not land exactly on the corner.
		final float xDiff = points[0] - this.getLeftEdge();
		final float yDiff = points[1] - this.getTopEdge();

		m.postTranslate(-xDiff, -yDiff);
		this.applyMatrix(m, v, true);

	}

	public float getLeftEdge(){ return displayRect.left; }

	public float getTopEdge(){ return displayRect.top; }

	/**
	 * The distance from the area's right edge to the view's right edge, which is the right offset
	 * setRect takes.
	 */
	public float getSpaceRight(){
		return viewWidth - getRight();
	}

	public float getSpaceBelow(){
		return viewHeight - getBottom();
	}

	/** Returns true if the given x is not left of the display area, with a tolerance of one pixel. */
	public boolean isAtLeft(final float fuzzyFactor){
		// The argument gets one pixel of tolerance.
		return this.getLeft() <= fuzzyFactor + 1.0f;
	}

	/** Returns true if the given x, rounded to two decimals, is not right of the display area, with a tolerance of one pixel. */
	public boolean isAtRight(final float fuzzyFactor){

		// The cast truncates rather than rounds: 12.349 becomes 12.34 and -1.239 becomes -1.23,
		// then one pixel of tolerance is subtracted.
		return this.getRight() >= (int)(fuzzyFactor*100)/100.0f - 1.0f;
	}

	/** Returns true if the given y is not above the display area. */
	public boolean isAtTop(final float fuzzyFactor){

		// Unlike the left and right checks, top and bottom have no pixel tolerance.
		return this.getTop() <= 0.0f + fuzzyFactor;
	}

	/** Returns true if the given y, rounded to two decimals, is not below the display area. */
	public boolean isAtBottom(final float fuzzyFactor){
		return this.getBottom() >= (int)(fuzzyFactor*100)/100.0f;
	}

	/** Returns true if the given point is horizontally inside the image. */
	public boolean isHorizontallyInside(final float fuzzyFactor){
		return this.isAtLeft(fuzzyFactor) && this.isAtRight(fuzzyFactor);
	}

	/** Returns true if the given point is vertically inside the image. */
	public boolean isVerticallyInside( final float fuzzyFactor){
		return this.isAtTop(fuzzyFactor) && this.isAtBottom(fuzzyFactor);
	}

	/** Call to determine whether zooming in on the x axis is possible. */
	public boolean canZoomInX(){
		// Strict comparisons: exactly at the limit, zooming further on that axis is reported as
		// impossible.
		return (this.scaleX < this.maxScaleX);
	}

	/** Call to determine whether zooming out on the x axis is possible. */
	public boolean canZoomOutX(){
		return (this.scaleX > this.minScaleX);
	}

	/** Call to determine whether zooming in on the y axis is possible. */
	public boolean canZoomInY(){
		return (this.scaleY < this.maxScaleY);
	}

	/** Call to determine whether zooming out on the y axis is possible. */
	public boolean canZoomOutY(){
		return (this.scaleY > this.minScaleY);
	}

	// some getters and setters

	/** Get the left of the displayed image. */
	public float getLeft(){
		return displayRect.left;
	}

	/** Get the right of the displayed image. */
	public float getRight(){
		return displayRect.right;
	}

	/** Get the top of the displayed image. */
	public float getTop(){
		return displayRect.top;
	}

	/** Get the bottom of the displayed image. */
	public float getBottom(){
		return displayRect.bottom;
	}

	/** Return the width of the view. */
	public float getViewWidth() {
		return viewWidth;
	}

	public void setViewSize(final float w, final float h){

		// Offsets are read before the size changes because getSpaceRight and getSpaceBelow use the
		// old size; e.g. old width 1000 with right 980 and new width 1200 gives right 1180. The
		// matrix is not reclamped here.
		final float x = this.getLeftEdge();
		final float y = this.getTopEdge();
		final float r = this.getSpaceRight();
		final float b = this.getSpaceBelow();

		this.viewHeight = h;
		this.viewWidth = w;

		this.setRect(x, y, r, b);
	}

	/** Return the height of the view. */
	public float getViewHeight() {
		return viewHeight;
	}

	public PointF getCenter(){
		return new PointF(displayRect.centerX(), displayRect.centerY());
	}

	/** Returns the width of the displayed image. */
	public float getDisplayWidth() {
		return displayRect.width();
	}

	/** Returns the height of the displayed image. */
	public float getDisplayHeight() {
		return displayRect.height();
	}

	/** Returns true if the given point is contained in the image. */
	public boolean containsPoint(final float aX, final float aY) {
		// Tolerances come from the edge checks: one pixel left and right, none at top and bottom.
		return this.isHorizontallyInside(aX) && this.isVerticallyInside(aY);
	}

	public void setMinScaleY(float minScaleY) {
		// Minimums below 1 are raised to 1, and the current matrix is reclamped at once.
		this.minScaleY = minScaleY < 1.0f ? 1.0f : minScaleY;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setMaxScaleY(float maxScaleY) {
		// Zero means no upper limit.
		this.maxScaleY = maxScaleY == 0.0f ? Float.MAX_VALUE : maxScaleY;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setScaleYLimits(float minScaleY, float maxScaleY){


		// Both limits are stored before a single clamp, so an intermediate pair with min above max
		// is never applied.
		if (maxScaleY == 0.0f) maxScaleY = Float.MAX_VALUE;
		minScaleY = minScaleY < 1.0f ? 1.0f : minScaleY;

		this.minScaleY = minScaleY;
		this.maxScaleY = maxScaleY;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setMinScaleX(float minScaleX) {
		this.minScaleX = minScaleX < 1.0f ? 1.0f : minScaleX;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setMaxScaleX(float maxScaleX) {
		this.maxScaleX = maxScaleX == 0.0f ? Float.MAX_VALUE : maxScaleX;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setScaleXLimits(float minScaleX, float maxScaleX){

		if (maxScaleX == 0.0f) maxScaleX = Float.MAX_VALUE;
		minScaleX = minScaleX < 1.0f ? 1.f : minScaleX;

		this.minScaleX = minScaleX;
		this.maxScaleX = maxScaleX;
		this.clampToBounds(this.matrix, this.displayRect);
	}

	public void setMarginX(float marginX) {
		// Converted by Dimensions.toPixels before storing; unlike the scale setters, this does not
		// reclamp the matrix.
		this.marginX = Dimensions.toPixels(marginX);
	}

	public void setMarginY(float marginY) {
		this.marginY = Dimensions.toPixels(marginY);
	}

}
