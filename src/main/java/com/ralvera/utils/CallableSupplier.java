package com.ralvera.utils;

import java.util.concurrent.Callable;

public abstract class CallableSupplier<T> implements Callable<T> {
}
