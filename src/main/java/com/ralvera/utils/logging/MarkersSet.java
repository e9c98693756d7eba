/*
 * An slf4j Marker that passes every call to one detached marker named "MarkersSet", so instances
 * share no state with MarkerFactory's registry. The static of collects the given markers into an
 * ImmutableSet first, which drops duplicates and keeps first-seen order, then adds each one as a
 * reference. toString lists the references joined by commas instead of giving the name.
 */
package com.ralvera.utils.logging;

import com.google.common.collect.ImmutableSet;
import java.io.Serializable;
import java.util.Iterator;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import com.google.common.base.Joiner;

public class MarkersSet implements Serializable, Marker {
	
	private static final long serialVersionUID = -3916070123057084014L;
	private final Marker implementation;
	
	public static Marker of(Marker marker, Marker...markers) {
		// Guava's builder rejects a null marker with a NullPointerException.
		ImmutableSet<Marker> set = ImmutableSet.<Marker>builder()
			.add(marker)
			.add(markers)
			.build()
		;

		MarkersSet markersSet = new MarkersSet();
		for (Marker m : set) {
			markersSet.add(m);
		}
		return markersSet;
	}
	
	public MarkersSet() {
		this.implementation = MarkerFactory.getDetachedMarker("MarkersSet");
	}
	
	@Override
	public void add(Marker reference) {
		implementation.add(reference);
	}

	@Override
	public boolean contains(String name) {
		return implementation.contains(name);
	}

	@Override
	public boolean contains(Marker other) {
		return implementation.contains(other);
	}

	@Override
	public String getName() {
		return implementation.getName();
	}

	@Override
	@Deprecated
	public boolean hasChildren() {
		return implementation.hasChildren();
	}

	@Override
	public boolean hasReferences() {
		return implementation.hasReferences();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterator() {
		return implementation.iterator();
	}

	@Override
	public boolean remove(Marker referenceToRemove) {
		return implementation.remove(referenceToRemove);
	}
	
	@Override
	public String toString() {
		// Joins each reference's toString; references A and B print as "A,B", and no references
		// print as an empty string.
		return Joiner.on(',').join(iterator());
	}
}
