package com.ralvera;

import android.support.v4.app.NavUtils;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects the parent activity intents of a component, as declared in the manifest.
 */
public final class IntentStackBuilder implements Iterable<Intent> {
	interface StackBuilderImpl {}

	static final class ModernStackBuilderImpl implements StackBuilderImpl {}
	static final class LegacyStackBuilderImpl implements StackBuilderImpl {}

	public interface ParentIntentProvider {
		Intent getIntent();
	}
	
	public final Context context;
	public final ArrayList<Intent> intents = new ArrayList<Intent>();
	private static StackBuilderImpl implementation;

	static {
		// Picks the implementation once per process from the running API level, with 11 as the
		// dividing line.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			implementation = new ModernStackBuilderImpl();
		} else {
			implementation = new LegacyStackBuilderImpl();
		}
	}
	
	private IntentStackBuilder(Context context) {
		this.context = context;
	}
	
	public static IntentStackBuilder create(Context context) {
		return new IntentStackBuilder(context);
	}

	/**
	 * Add the activity parent chain as specified by manifest &lt;meta-data&gt;
	 * elements after the intents added so far, root first.
	 *
	 * @param sourceActivityName Source activity component name.
	 * @return This builder for method chaining.
	 */
	public IntentStackBuilder addParentStack(ComponentName sourceActivityName) {
		// Parents are always inserted at this fixed index, so each newly found ancestor lands
		// ahead of its child and the chain ends up root first after the earlier intents.
		final int insertAt = intents.size();
		try {
			Intent parent = NavUtils.getParentActivityIntent(context, sourceActivityName);
			// Walks up until a component declares no parent; a cycle in the manifest metadata
			// would never end this loop.
			while (parent != null) {
				intents.add(insertAt, parent);
				parent = NavUtils.getParentActivityIntent(context, parent.getComponent());
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Override
	public Iterator<Intent> iterator() {
		return intents.iterator();
	}
}
