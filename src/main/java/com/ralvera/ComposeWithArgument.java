package com.ralvera;

import com.google.common.base.Functions;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

/** Create new function which composes given function after the argument function. */
final class ComposeWithArgument implements Function<Function<?,?>,Function<?,?>> {
	final Function<?,?> outer;
	
	/**
	 * Holds the function applied after every inner function passed to apply.
	 */
	ComposeWithArgument(Function<?,?> outer) { this.outer = outer; }  
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override public Function<?, ?> apply(@Nonnull Function<?, ?> inner) {
		// The result is outer(inner(x)).
		return Functions.compose((Function) outer, (Function) inner);
	}
}
