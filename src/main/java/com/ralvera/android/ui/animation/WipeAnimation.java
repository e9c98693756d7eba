/*
 * Animates an eraser sprite wiping a snapshot of a view away along a zig-zag path, playing a sound
 * and vibrating at each change of direction. start copies the view's drawing cache, locks screen
 * orientation, builds the path and an AnimationState, and invalidates the view. draw must be given
 * each frame's canvas: it clears sprite-sized holes into a copy of the snapshot up to the elapsed
 * time, paints that copy and the eraser, and returns true. Once finished or paused, draw calls
 * stop and returns false; stop frees the bitmaps, restores orientation and notifies observers.
 */
package com.ralvera.android.ui.animation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.google.common.base.Supplier;
import com.ralvera.AnimationComposition;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Android;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WipeAnimation implements Observable<WipeAnimation> {
	private static final Logger log = LoggerFactory.getLogger(WipeAnimation.class);
	/**
	 * Fetched at class initialization, so the application instance and its sound pool must exist
	 * before this class is first used.
	 */
	private static final Supplier<AnimationComposition> WIPE_SOUND_SUPPLIER
			= WiperApplication.getInstance().getSoundPool().forSound(R.raw.wipe_effect);

	private final ObservableSupport<WipeAnimation> observableSupport = new ObservableSupport<WipeAnimation>(this);

	private final Bitmap eraserSprite;
	private final Activity activity;
	private final View animatedView;

	private final AnimationComposition sound;

	/**
	 * These three bitmaps are created in start and recycled in stop.
	 */
	private Bitmap sourceBitmap;
	private Bitmap eraserScaledSprite;
	private Bitmap targetSprite;

	/**
	 * Milliseconds; the longest part of a vibration pattern.
	 */
	public static final int VIBRO_MAX_LENGTH = 300;
	/**
	 * The sprite is scaled so that it is twice the height of one of these passes.
	 */
	public static final int ERASER_PASS_COUNT = 4;

	private AnimationState animationState;
	private boolean paused;

	public WipeAnimation(Activity activity, View animatedView) {
		this.activity = Validate.notNull(activity);
		this.animatedView = Validate.notNull(animatedView);
		eraserSprite = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.eraser);
		sound = WIPE_SOUND_SUPPLIER.get();

		init();
	}

	private void init() {
		// Without this the view's onDraw is skipped when the view has nothing of its own to draw.
		this.animatedView.setWillNotDraw(false);
	}

	public void start() {
		// Calling start while a wipe runs does nothing.
		if(!isRunning()) {
			this.animatedView.setDrawingCacheEnabled(true);
			this.animatedView.buildDrawingCache();
			Bitmap cachedBitmap = this.animatedView.getDrawingCache();
			if (cachedBitmap == null) {
				log.error("drawingCache error - null");
				// Nothing to animate: observers are told at once, as at the end of a wipe.
				this.animatedView.setDrawingCacheEnabled(false);
				notifyObservers();
				return;
			}

			// Copies the cached bitmap before caching is switched off, so the snapshot does not
			// depend on the view's cache.
			sourceBitmap = Bitmap.createBitmap(cachedBitmap);
			this.animatedView.setDrawingCacheEnabled(false);

			// Pins the current orientation until stop restores full-sensor rotation.
			lockOrientation(true);

			eraserScaledSprite = getEraserScaledSprite();
			// Only its size matters: drawn with the CLEAR paint, it turns a sprite-sized rectangle
			// of the transition bitmap transparent wherever it is placed.
			targetSprite = Bitmap.createBitmap(eraserScaledSprite.getWidth(), eraserScaledSprite.getHeight(), Bitmap.Config.ARGB_8888);
			targetSprite.eraseColor(Color.TRANSPARENT);

			Path eraserTravelPath = new Path();

			boolean startPosition = true;
			int spriteDiagonal = calculateDiagonal(eraserScaledSprite);
			// The path runs from one sprite width left of the bitmap to one sprite width past its
			// right edge, so the eraser enters and leaves entirely off the snapshot.
			int shiftLeft = -eraserScaledSprite.getWidth();
			int shiftRight = sourceBitmap.getWidth() - shiftLeft;

			// zig-zag path covering the whole bitmap line by line
			int line = 0;
			eraserTravelPath.moveTo(shiftLeft, line);
			// Rows are half a sprite diagonal apart and continue one half-diagonal past the
			// bottom: for an 800-pixel-high source and an 800x400 sprite, the diagonal is 894,
			// giving points at y 0, 447 and 894 joined by diagonal strokes.
			for (; line < sourceBitmap.getHeight() + spriteDiagonal / 2; line += spriteDiagonal / 2) {
				eraserTravelPath.lineTo(startPosition ? shiftLeft : shiftRight, line);

				startPosition = !startPosition;
			}

			Paint painter = new Paint();
			painter.setColor(Color.TRANSPARENT);
			// CLEAR ignores the source pixels and zeroes the destination.
			painter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			animationState = new AnimationState(new PathMeasure(eraserTravelPath, false), sourceBitmap, painter);

			animatedView.invalidate();
			playSound();
		}
	}

	public boolean isRunning() {
		return animationState != null && animationState.isRunning();
	}

	public void stop() {
		if (animationState != null) {
			animationState.reset();
		}

		sourceBitmap.recycle();
		eraserScaledSprite.recycle();
		targetSprite.recycle();

		lockOrientation(false);

		notifyObservers();
	}

	public boolean draw(Canvas drawingSurface) {
		boolean drawn = true;
		if (!animationState.isFinished() && !isPaused()) {
			// Steps are elapsed milliseconds, stamped every 5 ms from the last frame's step to
			// now: going from 100 to 116 stamps at 100, 105, 110 and 115.
			for (long i = animationState.currentAnimationStep; i <= animationState.nextAnimationStep(); i += 5) {
				// Places and rotates the sprite along the path tangent at the distance covered by
				// that step.
				animationState.erasePathMeasure.getMatrix(i * animationState.segmentLength, animationState.eraserLocation, PathMeasure.POSITION_MATRIX_FLAG | PathMeasure.TANGENT_MATRIX_FLAG);
				// Shifts by half the sprite so it is centred on the path point.
				animationState.eraserLocation.preTranslate(-eraserScaledSprite.getWidth() / 2, -eraserScaledSprite.getHeight() / 2);

				animationState.transitionCanvas.drawBitmap(targetSprite, animationState.eraserLocation, animationState.transparentPainter);
			}

			animationState.moveToNextStep();

			// The partly erased snapshot is drawn first, then the eraser on top at its last
			// stamped position.
			drawingSurface.drawBitmap(animationState.transitionBitmap, 0, 0, null);
			drawingSurface.drawBitmap(eraserScaledSprite, animationState.eraserLocation, null);

			if (isDirectionChanged(animationState.eraserLocation)) {
				vibrate();
			}
		} else {
			// Pausing also ends up here, so a paused animation is stopped rather than held.
			drawn = false;

			stop();
		}

		return drawn;
	}

	private Bitmap getEraserScaledSprite() {
		Bitmap scaledBitmap = null;
		if (sourceBitmap != null) {
			// Integer division before the float conversion: an 802-pixel source gives a line
			// height of 200, and the factor then makes the sprite 400 pixels high, half the
			// source.
			float lineHeight = sourceBitmap.getHeight() / ERASER_PASS_COUNT;
			float scaleFactor = lineHeight / eraserSprite.getHeight() * (float)2;

			scaledBitmap = Bitmap.createScaledBitmap(eraserSprite
					, (int) (eraserSprite.getWidth() * scaleFactor)
					, (int) (eraserSprite.getHeight() * scaleFactor), false);
		}

		return scaledBitmap;
	}

	private void playSound() {
		sound.start();
	}

	private void vibrate() {
		boolean vibrationSetting = WiperApplication.getInstance().getSettings().isVibration();
		if(vibrationSetting && Android.isVibrationEnabled(activity)) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

			long[] vibrationTheme = new long[3];
			for (int i = 0; i < vibrationTheme.length; i++) {
				// The pattern is delay, vibrate, pause: the middle entry is always 300 ms, while
				// the delay and the pause are each 150 or 300 ms with even chance; -1 plays it
				// once.
				vibrationTheme[i] = (long) (Math.random() * VIBRO_MAX_LENGTH >= VIBRO_MAX_LENGTH / 2 && i != 1
						? VIBRO_MAX_LENGTH / 2
						: VIBRO_MAX_LENGTH);
			}

			vibrator.vibrate(vibrationTheme, -1);
		}
	}

	/**
	 * Reads the x translation of the eraser matrix each frame and reports a change only when the
	 * horizontal motion reverses. Starting from x 0 and leftward, a first position at a negative x
	 * reports nothing, and the first rightward move reports a change.
	 */
	private boolean isDirectionChanged(Matrix matrix) {
		boolean changed = true;

		float lastGlobalX = animationState.lastXCoordinate;

		float[] values = new float[9];
		matrix.getValues(values);

		float globalX = values[2];
		animationState.lastXCoordinate = globalX;

		if (globalX > lastGlobalX && !animationState.fromLeftToRightDirection) {
			animationState.fromLeftToRightDirection = true;
		} else if (globalX < lastGlobalX && animationState.fromLeftToRightDirection) {
			animationState.fromLeftToRightDirection = false;
		} else {
			changed = false;
		}

		return changed;
	}

	private static int calculateDiagonal(Bitmap bitmap) {
		// For an 800x400 sprite: sqrt(640000 + 160000), truncated to 894.
		return (int) Math.sqrt((bitmap.getWidth() * bitmap.getWidth() + bitmap.getHeight() * bitmap.getHeight()));
	}

	private void lockOrientation(boolean lock) {
		if (lock) {
			activity.setRequestedOrientation(getCurrentOrientation(activity));
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	private static int getCurrentOrientation(Activity activity) {
		@SuppressWarnings("deprecation")
		int orientation;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = activity.getWindowManager();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		Display display = wm.getDefaultDisplay();
		// Combining rotation with whether the display is currently wider than tall covers devices
		// whose natural orientation is portrait or landscape: at 90 degrees a portrait-natural
		// phone is wide and gets LANDSCAPE, while a landscape-natural tablet is tall and gets
		// REVERSE_PORTRAIT.
		boolean isWide = displaymetrics.widthPixels >= displaymetrics.heightPixels;

		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				orientation = isWide
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = isWide
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = isWide
						? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = isWide
						? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
		}

		return orientation;
	}

	@Override
	public void addObserver(Observer<? super WipeAnimation> observer) {
		this.observableSupport.addObserver(observer);
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void notifyObservers() {
		this.observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return this.observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super WipeAnimation> observer) {
		this.observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		this.observableSupport.removeObservers();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@SuppressWarnings("InstanceVariableMayNotBeInitialized")
	private static class AnimationState {
		/**
		 * Steps are milliseconds of elapsed animation time, so a wipe lasts about 1944 ms however
		 * long the path is.
		 */
		public static final long STEPS_NUMBER = 1944;

		private final PathMeasure erasePathMeasure;
		private final float segmentLength;
		private final Bitmap transitionBitmap;
		private final Canvas transitionCanvas;
		private final Paint transparentPainter;
		private final Matrix eraserLocation;

		/**
		 * Taken when the state is built in start, so elapsed time counts from the start of the
		 * wipe.
		 */
		private final long startAnimationStep = AnimationUtils.currentAnimationTimeMillis();
		private final long animationFinishStep = startAnimationStep + STEPS_NUMBER;

		private boolean running = true;
		private boolean fromLeftToRightDirection;
		private float lastXCoordinate;

		private long currentAnimationStep;

		public AnimationState(PathMeasure erasePathMeasure, Bitmap sourceBitmap, Paint painter) {
			super();
			this.erasePathMeasure = Validate.notNull(erasePathMeasure);
			// Path distance covered per millisecond.
			this.segmentLength = erasePathMeasure.getLength() / STEPS_NUMBER;
			this.transitionBitmap = Bitmap.createBitmap(sourceBitmap);
			this.transitionCanvas = new Canvas(transitionBitmap);
			this.transparentPainter = painter;
			this.eraserLocation = new Matrix();
		}

		public long nextAnimationStep() {
			return (AnimationUtils.currentAnimationTimeMillis() - startAnimationStep);
		}

		public void moveToNextStep() {
			currentAnimationStep = nextAnimationStep();
		}

		public boolean isFinished() {
			// True once more than 1944 ms have elapsed at the last recorded step.
			return currentAnimationStep > (animationFinishStep - startAnimationStep);
		}

		/**
		 * Clearing the running flag lets start run again; the transition bitmap is unusable after
		 * this.
		 */
		public void reset() {
			running = false;

			transitionBitmap.recycle();
		}

		public boolean isRunning() {
			return running;
		}
	}
}
