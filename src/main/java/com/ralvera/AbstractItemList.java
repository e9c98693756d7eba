/*
 * Base for paged item lists that fetch resources, passing 20 to ResourceFetchable; isRunning
 * reports true exactly while getItemCount() is zero.
 */
package com.ralvera;

public abstract class AbstractItemList<Item, T extends PagedIterable<Item, T>>
        extends ResourceFetchable implements PagedIterable<Item, T> {

    public AbstractItemList(WiperClientApi appContext) {
        super(appContext, 20);
    }

    public final boolean isRunning() {
        return getItemCount() == 0;
    }
}
