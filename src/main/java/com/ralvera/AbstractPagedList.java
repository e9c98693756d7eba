/*
 * Empty abstract base that marks a class as a PagedIterable, adding no members.
 */
package com.ralvera;

public abstract class AbstractPagedList<Item, T extends PagedIterable<Item, T>> implements PagedIterable<Item, T> {
}
