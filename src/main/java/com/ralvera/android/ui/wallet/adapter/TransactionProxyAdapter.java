/*
 * Wraps the wallet transaction adapter so the sticky-header list always has at least one row.
 * While the loading flag is set it shows one loading row; when the wrapped adapter is empty it
 * shows one placeholder row; otherwise it delegates to the wrapped rows. All rows share one header
 * section with a fixed title.
 */
package com.ralvera.android.ui.wallet.adapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletCategoryHeaderView;
import com.ralvera.TransactionRow;
import com.ralvera.TypedListAdapter;
import com.ralvera.WalletTransactionAdapter;
import com.ralvera.WrapperAdapter;
import com.google.common.base.Preconditions;

public final class TransactionProxyAdapter extends WrapperAdapter<WalletTransactionAdapter>
        implements TypedListAdapter, StickyListHeadersAdapter {

    /**
     * Stored as the view tag so a recycled view can be told apart from the other placeholder and
     * from transaction rows.
     */
    enum ItemTag {
        LOADING, NO_TRANSACTIONS
    }

    private boolean loading;

    public TransactionProxyAdapter(WalletTransactionAdapter wrapped) {
        // Wrap the adapter after a not-null check
        setWrappedAdapter(Preconditions.checkNotNull(wrapped));
    }

    @Override
    public final boolean isEnabled(int position) {
        // Loading and placeholder rows are never clickable; only real transaction rows defer to
        // the wrapped adapter.
        return !loading && super.getCount() > 0 && super.isEnabled(position);
    }

    @Override
    public final int getCount() {
        // For example, 0 wrapped rows gives 1 (the placeholder), 5 gives 5, and while loading it
        // gives 1 whatever the wrapped count.
        return !loading ? Math.max(super.getCount(), 1) : 1;
    }

    @Override
    public final Object getItem(int position) {
        return getTransactionItem(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (loading) {
            final Context context = parent.getContext();
            // A recycled view is reused only if it is already a loading row; a transaction row or
            // placeholder is replaced by a newly inflated one.
            if (convertView == null || convertView.getTag() != ItemTag.LOADING) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.view_wallet_loading_item, null);
                convertView.setTag(ItemTag.LOADING);
            }
        }
        else if (super.getCount() == 0) {
            // Use view as placeholder in list when no transactions yet
            final Context context = parent.getContext();
            // Same tag check as the loading case, for the no-transactions placeholder.
            if (convertView == null || convertView.getTag() != ItemTag.NO_TRANSACTIONS) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.view_wallet_no_transaction_item, null);
                convertView.setTag(ItemTag.NO_TRANSACTIONS);
            }
        }
        else {
            convertView = super.getView(position, convertView, parent);
        }

        return convertView;
    }

    @Override
    public final long getHeaderId(int position) {
        // A constant id puts every row under a single header.
        return 0;
    }

    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header text never changes, so it is set only when the view is first built; recycled
        // headers keep it.
        if (convertView == null) {
            convertView = WalletCategoryHeaderView.build(parent.getContext());
            ((WalletCategoryHeaderView)convertView).setText(R.string.wallet_transaction_header);
        }

        return convertView;
    }

    /**
     * Reads straight from the wrapped adapter with no loading or empty check, so callers should
     * pass only positions of real transaction rows.
     */
    public final TransactionRow getTransactionItem(int position) {
        return getWrappedAdapter().getItem(position);
    }
}
