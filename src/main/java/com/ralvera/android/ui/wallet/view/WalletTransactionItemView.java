/*
 * Shows one wallet transaction as a list row. bind chooses a status icon from the confirmed and
 * incoming flags, sets the normalized counterparty label and the currency text, and shows either
 * the update time or a pending label. It then hands the name, the counterparty's avatar id and the
 * contact to the inherited bindNameImageAndOptions. The view fields must be assigned before bind
 * runs; WalletTransactionItemView_ assigns them when it inflates its layout. bind also stores the
 * display name so that getDefaultDrawable can build a placeholder avatar.
 */
package com.ralvera.android.ui.wallet.view;

import com.ralvera.core.struct.TAccountFull;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AvatarDrawableFactory;
import org.apache.commons.lang3.time.DateUtils;
import com.ralvera.StringUtils2;
import com.ralvera.TransactionRow;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.AbstractDateFormattedItemView;

import java.text.DateFormat;
import java.util.Date;

public class WalletTransactionItemView extends AbstractDateFormattedItemView {

    protected ImageView statusView;
    protected TextView currencyView;

    private String displayName;

    public WalletTransactionItemView(Context context) {
        super(context);
    }

    @Override
    public Drawable getDefaultDrawable() {
        // Reads displayName set by bind, so the placeholder avatar reflects the last bound row.
        return AvatarDrawableFactory.createAvatar(displayName, avatarView);
    }

    /**
     * Confirmed rows show the update time when it falls on today's date and a locale date
     * otherwise, both in the device's format settings; unconfirmed rows show the pending string
     * instead.
     */
    private void setLastUpdate(TransactionRow model) {
        if (model.isConfirmed()) {
            Date date = model.transaction.getUpdateTime();
            Context ctx = getContext();
            // time only for today's transactions, date otherwise
            DateFormat format = DateUtils.isSameDay(date, new Date())
                    ? android.text.format.DateFormat.getTimeFormat(ctx)
                    : android.text.format.DateFormat.getDateFormat(ctx);
            dateView.setText(format.format(date));
        }
        else {
            dateView.setText(R.string.wallet_transaction_pending);
        }
    }

    public final void bind(TransactionRow model, CharSequence currencyText) {
        int statusResId;
        if (model.isConfirmed()) {
            // Four icons cover the pairs of confirmed or pending and incoming or outgoing.
            statusResId = model.isIncoming() ? R.drawable.ic_incoming_confirmed : R.drawable.ic_outgoing_confirmed;
        } else {
            statusResId = model.isIncoming() ? R.drawable.ic_incoming_pending : R.drawable.ic_outgoing_pending;
        }
        statusView.setImageResource(statusResId);
        // An absent display name becomes the empty string, so the avatar factory gets a string
        // rather than null.
        displayName = model.getDisplayName().isPresent() ? model.getDisplayName().get() : "";

        // The same normalized label is both shown and passed to bindNameImageAndOptions.
        String name = StringUtils2.normalize(model.getCounterpartyLabel());
        nameView.setText(name);
        currencyView.setText(currencyText);

        setLastUpdate(model);

        Optional<TAccountFull> counterparty = model.counterparty;
        // The avatar id is absent when there is no counterparty, and also when the counterparty's
        // avatar id is null.
        bindNameImageAndOptions(name, counterparty.isPresent() ?
                Optional.fromNullable(counterparty.get().getAvatarID()) : Optional.absent(),
                model.contact
        );
    }
}
