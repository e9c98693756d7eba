/*
 * Plays an eraser animation over a view. initAnimation snapshots the view, builds a zig-zag path
 * across it and starts a sound. Each drawFrame call clears the snapshot copy along the path up to
 * the elapsed time, draws the eraser on top and invalidates the view 16 ms later. After 1944 ms,
 * or once done is set, it frees the bitmaps, unlocks orientation and notifies observers. Observers
 * are also notified at once if no snapshot was possible. A vibration marks each change of the
 * eraser's horizontal direction.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.utils.observers.Observer;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WipeEffect implements Observable<WipeEffect> {

	public static final Logger LOG = LoggerFactory.getLogger(WipeEffect.class);

	public final Activity activity;
	public final View view;

	public boolean done;

	public WipeState state;

	/**
	 * Shared by all instances; decoded once, from the first activity's resources.
	 */
	public static Bitmap eraserBitmap;

	public Bitmap frameBitmap;
	public Bitmap maskBitmap;

	private final ObservableValue<WipeEffect> observers = new ObservableValue<>(this);

	private static final Supplier<AnimationComposition> WIPE_EFFECT = WiperApplication.getInstance().soundCache
			.forSound(R.raw.wipe_effect);

	public final AnimationComposition wipeAnimation;

	/**
	 * 3 * 648 = 1944 ms for the whole run.
	 */
	private static final long ANIMATION_DURATION_MILLIS = 3 * 648;

	private static final float[] matrixValues = new float[9];

	public WipeEffect(Activity activity, View view) {
		this.activity = Checks.checkNotNull(activity);
		this.view = Checks.checkNotNull(view);

		wipeAnimation = WIPE_EFFECT.get();

		if (eraserBitmap == null) {
			eraserBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.eraser);
		}

		// Without this, a view group would skip its own onDraw.
		this.view.setWillNotDraw(false);
	}

	public static int hypot(int x, int y) {
		// Truncated integer length: (30, 40) gives 50.
		return (int) Math.sqrt((x * x) + (y * y));
	}

	private static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public final boolean isActive() {
		return state != null && state.active;
	}

	/**
	 * Starts a run over a snapshot of the view: the eraser travels a zig-zag path over it, row by
	 * row, clearing what it passes.
	 */
	public final void initAnimation() {
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		final Bitmap drawingCache = view.getDrawingCache();
		if (drawingCache == null) {
			// Nothing to animate: observers are told at once, as at the end of a run.
			LOG.error("drawingCache error - null");
			view.setDrawingCacheEnabled(false);
			notifyObservers();
			return;
		}
		// Copied because turning caching off on the next line releases the cache.
		frameBitmap = Bitmap.createBitmap(drawingCache);
		view.setDrawingCacheEnabled(false);

		AndroidHelpers.lockOrientation(activity);

		float scale = getScale();
		// The mask is twice the scaled eraser size; with CLEAR mode only the area it covers
		// matters, not its pixels.
		maskBitmap = Bitmap.createBitmap((int) (eraserBitmap.getWidth() * scale * 2), (int) (eraserBitmap.getHeight() * scale * 2), Bitmap.Config.ARGB_8888);
		maskBitmap.eraseColor(Color.TRANSPARENT);

		// A pass starts one mask width left of the frame and ends one past its right edge. e.g. a
		// 400x800 frame with a 100x100 eraser gives scale 2, a 400x400 mask, ends -400 and 800,
		// and rowStep 565 / 2 = 282.
		int left = -maskBitmap.getWidth();
		int right = frameBitmap.getWidth() - left;
		int rowStep = Math.max(1, hypot(maskBitmap.getWidth(), maskBitmap.getHeight()) / 2);
		Path path = new Path();
		path.moveTo(left, 0);
		boolean atLeft = true;
		// Each segment crosses to the other side while dropping one rowStep, going one step past
		// the bottom: rows 0, 282, 564, 846 in the example.
		for (int row = 0; row < frameBitmap.getHeight() + rowStep; row += rowStep) {
			path.lineTo(atLeft ? left : right, row);
			atLeft = !atLeft;
		}

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// The state erases into its own copy, so frameBitmap stays intact.
		state = new WipeState(new PathMeasure(path, false), frameBitmap, paint);
		view.invalidate();
		wipeAnimation.start();
	}

	public final boolean drawFrame(Canvas canvas) {

		boolean finished = state.lastElapsed > state.endTime - state.startTime || done;

		if (!finished) {
			float scale = getScale();

			long elapsed = state.lastElapsed;

			// step through the elapsed time in 5 ms increments so the eraser leaves a continuous trail
			while (elapsed <= state.getElapsedMillis()) {
				// Distance is elapsed ms times path length per ms; flags 3 ask for position and
				// tangent, so the mask follows the path's direction.
				state.pathMeasure.getMatrix(elapsed * state.pixelScale, state.matrix, 3);

				// mask offset must be translated relative to itself
				state.matrix.preTranslate(-eraserBitmap.getWidth() * scale, -eraserBitmap.getHeight() * scale);
				// Clears a mask-sized patch of the copy, centered on the path point by the
				// half-size shift above.
				state.canvas.drawBitmap(maskBitmap, state.matrix, state.paint);
				elapsed += 5;
			}

			// next state based on new elapsed time
			state.lastElapsed = state.getElapsedMillis();

			// Scales the last stamp's matrix so the eraser image is drawn at the mask's size over
			// the final position.
			state.matrix.preScale(scale * 2, scale * 2);

			canvas.drawBitmap(state.bitmap, 0, 0, null);
			canvas.drawBitmap(eraserBitmap, state.matrix, null);

			state.matrix.getValues(matrixValues);
			// Index 2 is the horizontal translation; a change in its direction since the last
			// frame means a turn in the zig-zag.
			float value = matrixValues[2];
			float oldValue = state.lastOffset;
			state.lastOffset = value;

			boolean vibrate = false;
			if (value > oldValue && !state.movingForward) {
				state.movingForward = true;
				vibrate = true;
			}
			else if (value < oldValue && state.movingForward) {
				state.movingForward = false;
				vibrate = true;
			}
			if (vibrate && WiperApplication.getInstance().storage.isVibration() && AndroidHelpers.isAudible(activity)) {
				Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = new long[3];
				for (int i = 0; i < pattern.length; i++) {
					double random = Math.random() * 300;
					// Wait and vibrate durations alternate: the middle entry is always 300 ms, and
					// the others are 150 or 300 ms with even odds; -1 plays it once.
					pattern[i] = (long) (random >= 150d && i != 1 ? 150d : 300d);
				}
				vibrator.vibrate(pattern, -1);
			}
			view.postInvalidateDelayed(16L);
		}
		else {
			if (state != null) {
				state.active = false;
				// Frees the copy, snapshot and mask before observers learn that the run is over.
				state.bitmap.recycle();
			}
			recycleBitmap(frameBitmap);
			recycleBitmap(maskBitmap);
			AndroidHelpers.unlockOrientation(activity);
			notifyObservers();
		}

		return !finished;
	}

	public final float getScale() {
		// Divides first: an 800 px frame and a 100 px eraser give 200 / 100 = 2, so the eraser
		// spans a quarter of the frame height.
		float scale = (float) (frameBitmap.getHeight() / 4) / eraserBitmap.getHeight();
		return scale;
	}

	@Override
	public boolean addObserver(Observer<? super WipeEffect> observer) {
		return observers.addObserver(observer);
	}

	@Override
	public boolean removeObserver(Observer<? super WipeEffect> observer) {
		return observers.removeObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	public static final class WipeState {

		final PathMeasure pathMeasure;
		/**
		 * Path length per millisecond, so the whole path takes the full duration.
		 */
		final float pixelScale;
		long lastElapsed;
		float lastOffset;
		final long startTime = AnimationUtils.currentAnimationTimeMillis();
		final long endTime = startTime + ANIMATION_DURATION_MILLIS;
		final Bitmap bitmap;
		final Canvas canvas;
		final Paint paint;
		final Matrix matrix;

		boolean movingForward;
		boolean active = true;

		public WipeState(PathMeasure pathMeasure, Bitmap frameBitmap, Paint paint) {
			this.pathMeasure = Checks.checkNotNull(pathMeasure);
			this.pixelScale = pathMeasure.getLength() / ANIMATION_DURATION_MILLIS;
			// A mutable copy of the snapshot, which canvas erases into.
			bitmap = Bitmap.createBitmap(frameBitmap);
			canvas = new Canvas(bitmap);
			this.paint = paint;
			matrix = new Matrix();
		}

		public final long getElapsedMillis() {
			return AnimationUtils.currentAnimationTimeMillis() - startTime;
		}

	}

}
