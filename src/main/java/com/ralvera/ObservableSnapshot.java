/*
 * ImmutableSnapshot that also notifies observers. Each read runs the reader and refreshes
 * snapshot, and only after super.read has returned does it dispatch the new snapshot to the
 * registered observers.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;

public class ObservableSnapshot<MutableT, ImmutableT> 
extends ImmutableSnapshot<MutableT, ImmutableT> 
implements Observable<ImmutableT> 
{
	public ObservableSnapshot(MutableT mutable, Function<MutableT, ImmutableT> copier) {
		super(mutable, copier);
	}

	@Override
	public final <O> O read(Function<MutableT, O> reader) {
		O result = super.read(reader);
		notifyObservers();
		return result;
	}

	@Override
	public boolean addObserver(Observer<? super ImmutableT> observer) {
		return observers.addObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super ImmutableT> observer) {
		return observers.removeObserver(observer);
	}


	/**
	 * Dispatches whatever snapshot holds at notification time, so a direct notifyObservers call
	 * resends the current copy.
	 */
	private final ObservableBase<ImmutableT> observers = new ObservableBase<ImmutableT>() {
		@Override
		public void notifyObservers() {
			dispatch(snapshot);
		}
	};

}
