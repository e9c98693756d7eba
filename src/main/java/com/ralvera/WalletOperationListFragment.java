package com.ralvera;

import android.view.View;
import android.widget.AdapterView;

import com.google.common.collect.Lists;
import com.ralvera.android.ui.wallet.activity.WalletContactsActivity;
import com.ralvera.android.ui.wallet.view.WalletOperation;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WalletOperationListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected StickyListHeadersListView list;
    private WalletType walletType;
    private WalletOperationType operationType;
    private WalletOperationAdapter adapter;

    public static WalletOperationListFragment newInstance(WalletType walletType, WalletOperationType operationType) {
        final WalletOperationChooseFragment.ChooseOperationBuilder builder = new WalletOperationChooseFragment.ChooseOperationBuilder();
        final WalletOperationListFragment instance = new WalletOperationChooseFragment();
        instance.setArguments(builder.args());
        instance.walletType = walletType;
        instance.operationType = operationType;

        return instance;
    }

    protected final void setupList() {
        List<WalletOperation> operations = operationType == WalletOperationType.RECEIVE ? WalletOperation.receiveOperations : Lists.newArrayList(WalletOperation.values());
        adapter = new WalletOperationAdapter(getActivity(), operationType, operations);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final WalletOperation operation = adapter.getOperation(position);
        if (operation != null) {
            switch (operation) {
                case WIPER:
                    WalletContactsActivity.start(getActivity(), walletType, operationType);
                    break;
            }
        }
    }
}
