/*
 * Observable, iterable sequence of items that also supports access by position and a count.
 */
package com.ralvera;

public interface PagedIterable<Item, T extends Observable<T>> extends Observable<T>, Iterable<Item> {
    Item getItem(int pos);
    int getItemCount();
}
