package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.client.calls.Call;
import com.ralvera.CallOpponent;
import com.ralvera.FlakeId;

/**
 * Header of the call screen: the opponent's avatar and name and, during a call, its quality.
 */
public class CallHeaderView extends AbstractAvatarHeaderView {
    private static final float PART_SCREEN_HEADER_HEIGHT = 2f;

    private Call call;

    public CallHeaderView(Context context) {
        super(context);
    }

    public CallHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        inflate(getContext(), R.layout.view_call_header, this);
        opponentNameView = (TextView) findViewById(R.id.contact_name);
        opponentAvatarView = (ImageView) findViewById(R.id.contact_avatar);
        opponentImageView = (ImageView) findViewById(R.id.contact_image);
        statusView = (TextView) findViewById(R.id.status_view);
        qualityView = findViewById(R.id.quality);
        qualityText = (TextView) findViewById(R.id.quality_text);
        qualityImage = (ImageView) findViewById(R.id.quality_image);
        super.onFinishInflate();
    }

    @Override
    protected float getPartScreenHeaderHeight() {
        return PART_SCREEN_HEADER_HEIGHT;
    }

    @Override
    protected void initWiperAvatar() {
        // The call's peer carries no avatar; the address book's one stands in for it.
        setWiperAvatarID(addressBookItem.isPresent() ? addressBookItem.get().getAvatarID() : Optional.<FlakeId>absent());
    }

    public void setCall(Call call) {
        this.call = call;
        showStatus(false);
        if (call == null) {
            showQuality(false);
            return;
        }
        CallOpponent opponent = call.getPeer();
        opponentNameView.setText(addressBookItem.isPresent() ? addressBookItem.get().getName() : opponent.getName().orNull());
        initWiperAvatar();
        showQuality(call.getState() == Call.State.InCall);
        Call.Quality quality = call.getQuality();
        qualityImage.setImageResource(Call.Quality.BAD == quality ? R.drawable.ic_network_bad : Call.Quality.AVERAGE == quality ? R.drawable.ic_network_average : R.drawable.ic_network_good);
        qualityText.setText(Call.Quality.BAD == quality ? R.string.call_quality_bad : Call.Quality.AVERAGE == quality ? R.string.call_quality_average : R.string.call_quality_good);
    }
}
