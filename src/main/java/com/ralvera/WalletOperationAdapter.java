/*
 * Lists wallet operations of one WalletOperationType under a single sticky header. Rows come
 * straight from the given list and are drawn as WalletOperationItemView, each bound to the
 * adapter's type and its operation. The header shows the receive label for RECEIVE and the send
 * label for any other type, in upper case for the default locale.
 */
package com.ralvera;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletCategoryHeaderView;
import com.ralvera.android.ui.wallet.view.WalletOperation;
import com.ralvera.android.ui.wallet.view.WalletOperationItemView;
import com.ralvera.android.ui.wallet.view.WalletOperationType;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletOperationAdapter
        extends ArrayAdapter
        implements StickyListHeadersAdapter {
    private static final Logger log = LoggerFactory.getLogger(WalletOperationAdapter.class);
    private final List<WalletOperation> operations;
    private final WalletOperationType type;

    public WalletOperationAdapter(Context context, WalletOperationType type, List<WalletOperation> operations) {
        super(context, R.layout.view_wallet_operation_item, operations);
        this.type = type;
        this.operations = operations;
    }

    @Override
    public final View getHeaderView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            // A recycled header view is reused, and only its text is set again.
            view = WalletCategoryHeaderView.build(viewGroup.getContext());
        }

        // Any type other than RECEIVE, including null, gets the send header.
        int labelId = WalletOperationType.RECEIVE == this.type?R.string.wallet_receive_view_header:R.string.wallet_send_view_header;
        ((WalletCategoryHeaderView)view).setText(view.getContext().getString(labelId).toUpperCase(Locale.getDefault()));
        return view;
    }

    @Override
    public final long getHeaderId(int i) {
        // Every position returns the same id, so the whole list shares one header.
        return 0L;
    }

    public int getCount() {
        return this.operations.size();
    }

    public Object getItem(int position) {
        return this.getOperation(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    public final WalletOperation getOperation(int position) {
        return this.operations.get(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            view = WalletOperationItemView.build(parent.getContext());
        }

        ((WalletOperationItemView)view).bind(this.type, this.getOperation(position));
        return view;
    }
}
