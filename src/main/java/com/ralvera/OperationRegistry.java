/*
 * Keeps at most one registered future per key. getOrStart returns the existing future or creates
 * one through createOperation, stores it in operations and attaches a callback. When the future
 * completes, fails or is cancelled, the callback removes it and calls onSuccess or onFailure.
 * Every change this class makes goes through operations.read, which refreshes the snapshot used
 * for lock-free lookups and notifies the map's observers.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.Futures;

public abstract class OperationRegistry<Value, Operation extends ListenableFuture<Value>, Key> 
	implements Observable<OperationRegistry<Value, Operation, Key>>
{
	public final ObservableCollections.ObservableMap<Key, Operation> operations =
			ObservableCollections.observableMap(Maps.<Key, Operation>newHashMap());

	/**
	 * Lets the registry act as a Function: applying it to a key calls getOrStart, so it may start
	 * an operation.
	 */
	public final Function<Key, Operation> keyFunction = new OperationLookup();

	public final Logger logger = LoggerFactory.getLogger(getClass());

	public static <Value, Operation extends ListenableFuture<Value>, Key> OperationRegistry<Value, Operation, Key> 
	create(final Function<Key, Operation> factory) 
	{
		return new OperationRegistry<Value, Operation, Key>() {
			@Override
			protected final Operation createOperation(Key key) {
				return factory.apply(key);
			}
		};
	}

	/**
	 * Empties the map in one read, then cancels each removed future outside it. Their callbacks
	 * find the key gone and leave the map alone, but onFailure still logs each cancellation.
	 */
	public final List<Operation> cancelAll() {
		List<Operation> cancelled = operations.read(new Function<Map<Key, Operation>, List<Operation>>() {
			@Override
			public List<Operation> apply(Map<Key, Operation> operations) {
				ImmutableList<Operation> result = ImmutableList.copyOf(operations.values());
				operations.clear();
				return result;
			}
		});

		for (Operation op : cancelled)
			op.cancel(true);

		return cancelled;
	}

	/**
	 * Hook that runs inside the read that registers a new operation, after its callback is
	 * attached. Subclasses may override it.
	 */
	protected void onOperationStarted(Operation operation, Key key) {
		Object[] details = {operation, key};
	}

	protected void onSuccess(Key key, Value value) {
		logger.debug("Operation on key {} finished with value: {}", key, value);
	}

	/**
	 * Cancellations, such as those caused by cancel and cancelAll, are logged at info. Other
	 * failures are logged at error through GeneralUtils.describeThrowable.
	 */
	protected void onFailure(Key key, Throwable error) {
		if (error instanceof CancellationException)
			logger.info("Operation on key " + key.toString() + " was cancelled");
		else
			logger.error("Operation on key " + key.toString() + " failed: {}", GeneralUtils.describeThrowable(error));
	}

	@Override
	public boolean addObserver(Observer<? super OperationRegistry<Value, Operation, Key>> observer) {
		return observerSupport.addObserver(observer);
	}

	/**
	 * Removes the key's future inside operations.read and cancels it afterwards. If no operation
	 * is registered for the key, it returns null and cancels nothing.
	 */
	public Operation cancel(final Key key) {
	
		Operation operation = operations.read(new Function<Map<Key,Operation>, Operation>() {
			@Override
			public Operation apply(Map<Key, Operation> input) {
				return input.remove(key);
			}
		});
		
		if (operation != null)
			operation.cancel(true);
	
		return operation;
	}

	/**
	 * The first lookup uses the snapshot without entering read. Only on a miss does it enter read
	 * and check again, so two callers racing on a new key share one operation instead of starting
	 * two.
	 */
	public final Operation getOrStart(final Key key) {
		Operation operation = operations.snapshot.get(key);
		if (operation == null) {
			operation = operations.read(new Function<Map<Key, Operation>, Operation>() {
				@Override
				public Operation apply(Map<Key, Operation> operations) {
					// check again under the update lock before starting a new operation
					Operation operation = OperationRegistry.this.operations.snapshot.get(key);
					if (operation == null) {
						operation = createOperation(key);
						operations.put(key, operation);
						Futures.addCallback(operation, new OperationCallback(key, operation));
						onOperationStarted(operation, key);
					}
					return operation;
				}
			});
		}

		return operation;
	}

	/**
	 * Answers from the snapshot, so the result reflects the map as of the last completed read.
	 */
	public final boolean contains(Key key) {
		return operations.snapshot.containsKey(key);
	}	

	protected abstract Operation createOperation(Key key);

	@Override
	public void notifyObservers() {
		observerSupport.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super OperationRegistry<Value, Operation, Key>> observer) {
		return observerSupport.removeObserver(observer);
	}

 	/**
 	 * Declared after operations, so that field is already initialised when it is passed to
 	 * observe.
 	 */
 	private final ObservableValue<OperationRegistry<Value, Operation, Key>> observerSupport = 
			ObservableValue.<OperationRegistry<Value, Operation, Key>, Object>delegate(this).observe(operations);

	final class OperationLookup implements Function<Key, Operation> {
		@Override
		public Operation apply(Key input) {
			return getOrStart(input);
		}		
	}

	final class OperationCallback implements FutureCallback<Value> {
		public OperationCallback(Key key, Operation operation) {
			this.key = key;
			this.operation = operation;
		}

		@Override
		public void onSuccess(Value value) {
			removeIfCurrent(key, operation);
			OperationRegistry.this.onSuccess(key, value);
		}

		@Override
		public void onFailure(Throwable error) {
			removeIfCurrent(key, operation);
			OperationRegistry.this.onFailure(key, error);
		}

		private final Key key;

		private final Operation operation;
	}

	/**
	 * Uses an identity check. If cancel(k) removed A and getOrStart(k) then started B, A's later
	 * cancellation callback finds B in the map and leaves it in place.
	 */
	private void removeIfCurrent(final Key key, final Operation operation) {
		operations.read(new Function<Map<Key, Operation>, Void>() {
			@Override
			public Void apply(Map<Key, Operation> operations) {
				if (operations.get(key) == operation)
					operations.remove(key);
				return null;
			}
		});
	}
}
