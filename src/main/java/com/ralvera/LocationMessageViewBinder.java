/*
 * Binds a room message's location row to one reusable ChatMessageGeolocView. The direction chosen
 * at construction decides whether a MessageAuthorView row sits above the map inside a vertical
 * layout. bindView takes the location from the row's payload, not from the message, and pairs it
 * with the member ID from the message's own payload object.
 */
package com.ralvera;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatMessageGeolocView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocationMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOG = LoggerFactory.getLogger(LocationMessageViewBinder.class);

    private static final DimensionValue AUTHOR_PADDING =  DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue AUTHOR_MARGIN =  DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);

    private final boolean outgoing;
    private final ChatMessageGeolocView<RoomMessageId, RoomMessage> geolocView;

    private MessageAuthorView authorBinder;

    /**
     * Unlike the file and image binders, no file loader is taken. The same trailing false is
     * passed to both view constructors.
     */
    public LocationMessageViewBinder(final Context context, final boolean outgoing) {
        this.outgoing = outgoing;

        if (outgoing) {
            this.geolocView = new ChatMessageGeolocView<>(context, outgoing, false);
        } else {
            final ViewGroup verticalLayout = ViewGroupFactory.createVerticalLayout(context);

            authorBinder = new MessageAuthorView(context, AUTHOR_PADDING, AUTHOR_MARGIN);
            verticalLayout.addView(authorBinder.container);

            this.geolocView = new ChatMessageGeolocView<>(context, outgoing, verticalLayout, false);
        }

    }

    /**
     * The message direction must match this binder, and the payload must be the GeoLocation2 row
     * produced by MessageToItemsFunction.
     */
    @Override
    protected final View bindView(final WiperClient2 viewState, final RoomMessage message, final int position, final Object payload) {
        Preconditions.checkArgument(this.outgoing == message.isIncoming());

        // The payload is checked before the cast, so a row holding text or media is rejected
        // instead of failing at the cast.
        Preconditions.checkInstanceOf(GeoLocation2.class, payload);

        final GeoLocation2 geolocation = (GeoLocation2) payload;

        // The location comes from the row payload, and the member ID comes from
        // message.getPayload(), so both must be present for a location row.
        geolocView.bindMessage(message, message.getPayload().memberID, geolocation);

        final RoomMessageId messageId = message.getID();
        // Only binders built with an author row bind one.
        if (!this.outgoing) {
            authorBinder.bind(viewState, message.getAuthor(), messageId);
        }

        return this.geolocView;
    }

    @Override
    public final GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.LocationViewBinder;
    }


    @Override
    protected final View getMessageView() {
        return geolocView;
    }

}
