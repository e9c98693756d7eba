/*
 * Endless list whose scroll-down loads call fetchNewer and scroll-up loads call fetchOlder on a
 * Fetchable supplied through setFetchable. Both loaders read the field on each call, so the
 * fetchable can be set or replaced after construction.
 */
package com.ralvera.android.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.Fetchable;
import com.ralvera.utils.CodeStyle;
import com.ralvera.GeneralUtils;

public class FetchableListView extends EndlessListView {
    private Fetchable fetchable;

    public FetchableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FetchableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FetchableListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Calls the super versions directly because the overrides below do not install a loader.
        super.setScrollDownLoader(new NewerLoader());
        super.setScrollUpLoader(new OlderLoader());
    }

    public void setFetchable(Fetchable fetchable) {
        this.fetchable = fetchable;
    }

    @Override
    public void setScrollDownLoader(DataLoader listener) {
        CodeStyle.stub("Use setFetchable instead");
    }

    @Override
    public void setScrollUpLoader(DataLoader listener) {
        CodeStyle.stub("Use setFetchable instead");
    }

    private class NewerLoader implements DataLoader {
        @Override
        public ListenableFuture<Void> loadData() {
            // If no fetchable is set, canLoadData is false and this is not reached from
            // loadMoreData; the already-completed future only covers direct calls.
            return (fetchable == null) ? Futures.immediateFuture(GeneralUtils.nullVoid) : fetchable.fetchNewer();
        }

        @Override
        public boolean canLoadData() {
            return (fetchable != null) && fetchable.canFetchNewer();
        }
    }

    private class OlderLoader implements DataLoader {
        @Override
        public ListenableFuture<Void> loadData() {
            return (fetchable == null) ? Futures.immediateFuture(GeneralUtils.nullVoid) : fetchable.fetchOlder();
        }

        @Override
        public boolean canLoadData() {
            return (fetchable != null) && fetchable.canFetchOlder();
        }
    }
}
