/*
 * Shows preview items as WalletPreviewItemView rows, each bound to the left PreviewListItem and
 * right String of a pair from the given list. Count and lookups read that list directly, and a
 * row's id is its position.
 */
package com.ralvera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.WalletPreviewItemView;
import com.ralvera.wallet.ui.PreviewListItem;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletPreviewAdapter extends ArrayAdapter<Pair<PreviewListItem, String>> {
    private static final Logger log = LoggerFactory.getLogger(WalletPreviewAdapter.class);
    private final List<Pair<PreviewListItem, String>> items;

    public WalletPreviewAdapter(Context context, List<Pair<PreviewListItem, String>> items) {
        super(context, R.layout.view_wallet_preview_item, items);
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    @Override
    public Pair<PreviewListItem, String> getItem(int position) {
        return this.getPreviewItem(position);
    }

    public long getItemId(int position) {
        return (long)position;
    }

    public final Pair<PreviewListItem, String> getPreviewItem(int position) {
        return this.items.get(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        if(view == null) {
            // A new view is built only when none is recycled; a recycled view is rebound to the
            // pair at this position.
            view = WalletPreviewItemView.build(parent.getContext());
        }

        Pair<PreviewListItem, String> item = this.getPreviewItem(position);
        ((WalletPreviewItemView)view).bind(item.getLeft(), item.getRight());
        return view;
    }
}
