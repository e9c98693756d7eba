package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class WalletOperationChooseFragment extends WalletOperationListFragment implements drh, dri {

    private View contentView;
    private final drj viewNotifier = new drj();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.view_wallet_choose_operation, container, false);
        }
        return contentView;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        drj previousNotifier = drj.a(viewNotifier);
        drj.a((dri) this);
        super.a(savedInstanceState);
        drj.a(previousNotifier);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewNotifier.a((drh) this);
    }

    @Override
    public final void a(drh hasViews) {
        list = (StickyListHeadersListView) hasViews.findViewById(R.id.list);
        setupList();
    }

    @Override
    public final View findViewById(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    @Override
    public final void g() {
        contentView = null;
        super.g();
    }

    public static final class ChooseOperationBuilder extends drf<ChooseOperationBuilder, WalletOperationListFragment> {
    }

}
