/*
 * Lists wallet operations for a wallet type and an operation direction, and reacts to taps on
 * them. newInstance stores both types in the arguments and in the fields. setupList reloads them
 * from the arguments, so a re-created fragment gets them back, then builds the adapter. A tap
 * resolves its position through the adapter, and a WIPER operation opens WalletContactsActivity
 * with the stored types.
 */
package com.ralvera;

import android.os.Bundle;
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

    /**
     * Bundle keys for the serialized WalletType and WalletOperationType.
     */
    private static final String ARG_WALLET_TYPE = "wallet_operation_list_wallet_type";
    private static final String ARG_OPERATION_TYPE = "wallet_operation_list_operation_type";

    protected StickyListHeadersListView list;
    private WalletType walletType;
    private WalletOperationType operationType;
    private WalletOperationAdapter adapter;

    public static WalletOperationListFragment newInstance(WalletType walletType, WalletOperationType operationType) {
        final WalletOperationChooseFragment.ChooseOperationBuilder builder = new WalletOperationChooseFragment.ChooseOperationBuilder();
        final WalletOperationListFragment instance = new WalletOperationChooseFragment();
        final Bundle args = builder.args();
        args.putSerializable(ARG_WALLET_TYPE, walletType);
        args.putSerializable(ARG_OPERATION_TYPE, operationType);
        instance.setArguments(args);
        // Set directly as well, although setupList replaces both from the arguments whenever they
        // are present.
        instance.walletType = walletType;
        instance.operationType = operationType;

        return instance;
    }

    protected final void setupList() {
        final Bundle args = getArguments();
        if (args != null) {
            walletType = (WalletType) args.getSerializable(ARG_WALLET_TYPE);
            operationType = (WalletOperationType) args.getSerializable(ARG_OPERATION_TYPE);
        }
        // RECEIVE shows only WalletOperation.receiveOperations. Any other type, including null,
        // shows every WalletOperation value.
        List<WalletOperation> operations = operationType == WalletOperationType.RECEIVE ? WalletOperation.receiveOperations : Lists.newArrayList(WalletOperation.values());
        adapter = new WalletOperationAdapter(getActivity(), operationType, operations);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions that the adapter maps to no operation come back null and are ignored.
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
