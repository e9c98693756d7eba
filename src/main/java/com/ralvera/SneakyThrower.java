/*
 * Rethrows any given error, checked or not, without declaring it, by an erased generic cast.
 */
package com.ralvera;

public final class SneakyThrower implements ErrorHandler {

	@Override public <T extends Throwable> void error(String message, T error) {
		throw sneakyThrow(error);
	}
	
	@SuppressWarnings("unchecked") 
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
	
}
