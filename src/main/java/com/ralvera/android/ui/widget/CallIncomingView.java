/*
 * Implements a drag-to-answer control for an incoming call: the user presses the central control
 * image, drags it toward one of three target areas (answer, break, message) and releases to
 * choose. Touches on the control image go through onTouch to down, move and up handlers that share
 * the mode, lastPoint and matrix fields. A move translates the control's image matrix while it
 * stays inside a circular zone, and each DragObject swaps its area's icon and records answerAction
 * when the drag point snaps onto it. On release the icons and control position are reset, and
 * observers are notified if a choice other than NONE was made.
 */
package com.ralvera.android.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.utils.Android;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Set;

import lombok.NonNull;

@SuppressLint("Registered")
public class CallIncomingView extends FrameLayout
                              implements View.OnTouchListener {
	
	/**
	 * Base radius before density scaling; initialize multiplies it by the DPI factor, so a factor
	 * of 1.5 would give an active radius of 60 and a hold radius of 120.
	 */
	private static final float MDPI_RADIUS = 40; // in px
	
	/**
	 * A gesture enters DRAG only when the press lands inside the control's active circle, and
	 * returns to INACTIVE on release or cancel.
	 */
	private static final int INACTIVE = 0;
	private static final int DRAG = 1;

	protected ImageView incomingControlArea;
	protected View incomingButtonsArea;
	protected ImageView messageArea;
	protected ImageView breakArea;
	protected ImageView answerArea;
	
	/**
	 * Observer support whose subject is this view; onActionUp uses it to announce a completed
	 * choice.
	 */
	private final ObservableSupport<CallIncomingView> observableSupport = new ObservableSupport<CallIncomingView>(this);
	
	/**
	 * Target picked by the current or last drag; DragObject.update sets it when a target snaps,
	 * and it is cleared to NONE when a drag starts or when a move holds no target.
	 */
	private AnswerType answerAction = AnswerType.NONE;
	/**
	 * Minimum size of the control drawable, used by resetControlPosition to centre the image
	 * inside the control view.
	 */
	private final PointF controlSize = new PointF();
	/**
	 * Last accepted drag point, so each accepted move translates the image only by the distance
	 * since that point.
	 */
	private final PointF lastPoint = new PointF();
	/**
	 * Image matrix of the control view: reset to a centring translation, then accumulated with
	 * postTranslate during a drag.
	 */
	private final Matrix matrix = new Matrix();
	
	private int mode = INACTIVE;
	
	/**
	 * Computed per instance in initialize because they depend on screen density; the hold radius
	 * is twice the active one, so a grabbed target stays selected over a wider range than it takes
	 * to grab it.
	 */
	private float RADIUS_ACTIVE; // active zone
	private float RADIUS_HOLD;   // holded zone
	
	private Animation animation;
	
	private Set<DragObject> dragTargetPoints;
	private DragObject answerTag;
	private DragObject breakTag;
	private DragObject messageTag;
	
	public CallIncomingView(Context context) {
		super(context);
	}
	
	public CallIncomingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The plain constructors leave the view fields unset, so create returns the subclass that
	 * inflates the layout, fills them and runs initialize.
	 */
	public static CallIncomingView create(Context context) {
		return CallIncomingView_.build(context);
	}
	
	public enum AnswerType {
		NONE, CALL, BREAK, MESSAGE
	}
	
	protected void initialize() {
		// The cast requires the view's context to be an Activity; any other context throws
		// ClassCastException here.
		RADIUS_ACTIVE = MDPI_RADIUS * Android.getDPIAspect((Activity) getContext());
		RADIUS_HOLD = 2 * RADIUS_ACTIVE;
		
		animation = AnimationUtils.loadAnimation(getContext(), R.anim.ringing);
		
		Drawable controlDrawable = getResources().getDrawable(R.drawable.call_incoming_control);
		// resetControlPosition subtracts this size from the view size to centre the drawable.
		controlSize.set(controlDrawable.getMinimumWidth(), controlDrawable.getMinimumHeight());
		
		/*
		 * Creating tags with drag objects
		 */
		answerTag  = new DragObject(answerArea,  AnswerType.CALL,    getResources().getDrawable(R.drawable.ic_circle_green_phone),   getResources().getDrawable(R.drawable.ic_phone_green_ringer));
		breakTag   = new DragObject(breakArea,   AnswerType.BREAK,   getResources().getDrawable(R.drawable.ic_circle_red_phone),     getResources().getDrawable(R.drawable.ic_phone_red_ringer));
		messageTag = new DragObject(messageArea, AnswerType.MESSAGE, getResources().getDrawable(R.drawable.ic_circle_green_message), getResources().getDrawable(R.drawable.ic_message));
		
		// The three targets tested on every move; each DragObject pairs an area with its answer
		// type, the drawable shown when snapped (third argument) and the one shown otherwise
		// (fourth).
		dragTargetPoints = ImmutableSet.of(answerTag, breakTag, messageTag);
		
		/*
		 *	Store drag objects in tags
		 */
		answerArea.setTag(answerTag);
		breakArea.setTag(breakTag);
		messageArea.setTag(messageTag);
		
		// The ringing animation runs while idle; a press clears it and release restarts it unless
		// the call was answered or broken.
		incomingControlArea.startAnimation(animation);
		incomingControlArea.setOnTouchListener(this);
		// Each layout pass re-centres the control image, but not during a drag, so a layout change
		// cannot snap the image back under the user's finger.
		incomingControlArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mode != DRAG) resetControlPosition();
			}
		});
	}

	/**
	 * Returns true only when a handler used the event; on false the view's own touch handling gets
	 * it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final boolean result;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			result = onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			result = onActionMove(event);
			break;
		case MotionEvent.ACTION_UP:
			result = onActionUp();
			break;
		// Cancel drops any chosen target and shows the control again before the release path, so a
		// cancelled drag notifies no observers and restarts the ringing.
		case MotionEvent.ACTION_CANCEL:
			resetAnswerAction();
			Android.setViewVisible(incomingControlArea, true);
			result = onActionUp();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Coordinates are relative to the control view, since this listener is attached to
	 * incomingControlArea.
	 */
	private boolean onActionDown(MotionEvent event) {
		final PointF point = new PointF(event.getX(), event.getY());
		if (canDrag(point)) {
			mode = DRAG;
			resetAnswerAction();
			
			/*
			 * Show answer buttons area
			 */
			incomingControlArea.clearAnimation();
			Android.setViewVisible(incomingButtonsArea, true);
			lastPoint.set(event.getX(), event.getY());
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * isHolded has side effects (icon swap, answerAction), and Iterables.all over the lazy
	 * transform stops at the first target that returns true, so targets after it in the set's
	 * order (answer, break, message) are not updated on that move.
	 */
	private boolean onActionMove(MotionEvent event) {
		if (mode == DRAG) {
			final PointF currentDragPoint = new PointF(event.getX(), event.getY());
			
			/*
			 * Find if there is a holded point 
			 */
			final boolean noHoldedPoint = Iterables.all(
					Iterables.transform(dragTargetPoints, new Function<DragObject, Boolean>() {
						@Override
						public Boolean apply(DragObject input) {
							return isHolded(input, currentDragPoint);
						}
					}),
					Predicates.equalTo(false));
			
			// The control image is hidden while a target holds it and shown otherwise.
			Android.setViewVisible(incomingControlArea, noHoldedPoint);
			/*
			 * If there's no holded points, reset answer action
			 */
			if (noHoldedPoint) resetAnswerAction();
			
			/*
			 * Check answer action zone
			 */
			if (noHoldedPoint && !isOutActiveZone(currentDragPoint)) {
				// Moves that are rejected leave lastPoint unchanged, so the next accepted move
				// covers the whole distance from it: accepted at (100,100), rejected at (180,100),
				// then accepted at (110,100) gives deltaX 10.
				final float deltaX = currentDragPoint.x - lastPoint.x;
				final float deltaY = currentDragPoint.y - lastPoint.y;
				
				matrix.postTranslate(deltaX, deltaY);
				incomingControlArea.setImageMatrix(matrix);
				lastPoint.set(currentDragPoint.x, currentDragPoint.y);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Release on an active drag hides the buttons and re-centres the control; answer and break
	 * hide the control, while message or no choice restarts the ringing.
	 */
	private boolean onActionUp() {
		if (mode != INACTIVE) {
			mode = INACTIVE;
			
			resetIcons();
			resetControlPosition();
			
			Android.setViewVisible(incomingButtonsArea, false);
			
			if (AnswerType.CALL == answerAction || AnswerType.BREAK == answerAction) {
				Android.setViewVisible(incomingControlArea, false);
			}
			else {
				incomingControlArea.startAnimation(animation);
			}
			
			// Observers are told only when a target was chosen; they can read it via
			// getAnswerAction, which is no longer masked now that mode is INACTIVE.
			if (answerAction != AnswerType.NONE) {
				notifyObservers();
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reports NONE during a drag, so callers only see a choice once the gesture has ended.
	 */
	public AnswerType getAnswerAction() {
		return mode == INACTIVE? answerAction : AnswerType.NONE;
	}
	
	private void resetAnswerAction() {
		answerAction = AnswerType.NONE;
	}
	
	/**
	 * Offset of a point from the centre of the control view: in a 200x200 view a touch at
	 * (130,100) gives (30,0).
	 */
	private PointF getPosition(PointF point) {
		return new PointF(point.x - 0.5f * incomingControlArea.getWidth(), 
				point.y - 0.5f * incomingControlArea.getHeight());
	}
	
	private boolean canDrag(PointF point) {
		final PointF position = getPosition(point);
		// Compares squared distances: with RADIUS_ACTIVE 60 the offset (30,0) gives 900 <= 3600,
		// so the drag starts.
		return Math.pow(position.x, 2) + Math.pow(position.y, 2) <= Math.pow(RADIUS_ACTIVE, 2);
	}
	
	private PointF centerPoint() {
		return getCenter(incomingControlArea);
	}
	
	/*
	 * Check whether the point is outside the active zone
	 */
	private boolean isOutActiveZone(PointF point) {
		// The zone radius comes from the layout: with centre y 150 and message top 50 the height
		// term is 50, with break right 100 and answer left 300 the width term is 100, and
		// RADIUS_ACTIVE 40 then gives 20 + 100 = 120.
		final float heightRadius = 0.5f * (centerPoint().y - messageArea.getTop());
		final float widthRadius  = 0.5f * (answerArea.getLeft() - breakArea.getRight());
		final float radius = 0.5f * RADIUS_ACTIVE + Math.max(heightRadius, widthRadius);
		
		final PointF position = getPosition(point);
		return Math.pow(position.x, 2) + Math.pow(position.y, 2) > Math.pow(radius, 2);
	}
	
	/**
	 * Combines the snap test with the icon update, so testing a target also changes its icon and
	 * possibly answerAction.
	 */
	private boolean isHolded(DragObject dragObject, PointF currentAnswerControlPoint) {
		final boolean result = isSnapped(dragObject, currentAnswerControlPoint);
		dragObject.update(result);
		
		return result;
	}
	
	private boolean isSnapped(DragObject dragObject, PointF currentAnswerControlPoint) {
		// The target already chosen stays held anywhere beyond the active zone, and inside it uses
		// the larger RADIUS_HOLD.
		final boolean isGrabbed = (answerAction == dragObject.getType());
		
		if (isGrabbed && isOutActiveZone(currentAnswerControlPoint)) return true;
		
		final ImageView area = dragObject.getArea();
		
		final float radius = isGrabbed ? RADIUS_HOLD : RADIUS_ACTIVE;
        final float x = area.getLeft() + 0.5f * area.getWidth();
        final float y = area.getTop() + 0.5f * area.getHeight();
        // With radius 40, area centre (50,50) and point (70,80): 400 + 900 = 1300 <= 1600, so it
        // snaps.
        return Math.pow(currentAnswerControlPoint.x - x, 2) + Math.pow(currentAnswerControlPoint.y - y, 2) <= Math.pow(radius, 2);
    }
	
	private void resetControlPosition() {
		// For a 200x200 view and an 80x80 drawable this gives getCenter(120,120) = (60,60), the
		// top-left offset that centres the drawable.
		final PointF centerWithControllerOffset = getCenter(incomingControlArea.getWidth() - controlSize.x, incomingControlArea.getHeight() - controlSize.y);
		matrix.setTranslate(centerWithControllerOffset.x, centerWithControllerOffset.y);
		incomingControlArea.setImageMatrix(matrix);
	}
	
	/**
	 * reset calls update(false), which swaps the icon but leaves answerAction alone, so release
	 * keeps the choice.
	 */
	private void resetIcons() {
		messageTag.reset();
		answerTag.reset();
		breakTag.reset();
	}
	
	private static PointF getCenter(View view) {
		return getCenter(view.getWidth(), view.getHeight());
	}
	
	private static PointF getCenter(PointF sizeShowingPoint) {
		return getCenter(sizeShowingPoint.x, sizeShowingPoint.y);
	}
	
	private static PointF getCenter(float w, float h) {
		return new PointF(0.5f * w, 0.5f * h);
	}
	
	/**
	 * Inner class for representing drag objects tag. 
	 */
	private class DragObject {
		@NonNull
		private final ImageView area;
		private final AnswerType type;
		private final Drawable activeDrawable;
		private final Drawable defaultDrawable;
		
		/**
		 * Snapping writes the enclosing view's answerAction, which is why DragObject is an inner
		 * class; unsnapping only restores the default icon.
		 */
		public void update(boolean isSnapped) {
			if (isSnapped) {
				answerAction = type;
				area.setImageDrawable(activeDrawable);
			} else {
				area.setImageDrawable(defaultDrawable);
			}
		}
		
		public void reset() {
			update(false);
		}
		
		public DragObject(@NonNull ImageView area, AnswerType type, Drawable activeDrawable, Drawable defaultDrawable) {
			super();
			// Checked by hand so a missing area view fails here rather than at the first icon
			// update.
			if (area == null) throw new NullPointerException("area");
			this.area = area;
			this.type = type;
			this.activeDrawable  = activeDrawable;
			this.defaultDrawable = defaultDrawable;
		}
		
		@NonNull
		public ImageView getArea() {
			return area;
		}
		
		public AnswerType getType() {
			return type;
		}
	}

	/**
	 * Observers receive this view as the subject and are notified after a drag ends on a target.
	 */
	public void addObserver(Observer<? super CallIncomingView> observer) {
		observableSupport.addObserver(observer);
	}

	public void notifyObservers() {
		observableSupport.notifyObservers();
	}

	public int observersCount() {
		return observableSupport.observersCount();
	}

	public void removeObserver(Observer<? super CallIncomingView> observer) {
		observableSupport.removeObserver(observer);
	}

	public void removeObservers() {
		observableSupport.removeObservers();
	}
}
