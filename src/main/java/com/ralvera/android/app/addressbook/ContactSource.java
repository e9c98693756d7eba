/*
 * Contract for a contact source whose sync yields its contacts as a future list.
 */
package com.ralvera.android.app.addressbook;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public interface ContactSource<T> {
	ListenableFuture<List<T>> sync();
}
