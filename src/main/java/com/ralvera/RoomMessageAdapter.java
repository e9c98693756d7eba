/*
 * Adapts group chat messages and adds side effects as rows are drawn. Before each row is shown, a
 * message that passes MESSAGE_FILTER has its room notification dismissed, and a service message
 * also marks the conversation's last message read. It observes the shared voice player and redraws
 * on each update, and clear unregisters that observer.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.groupchat.message.RoomMessage;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class RoomMessageAdapter extends GroupMessageAdapter
{
    /** Unread messages whose notifications are dismissed once shown */
    private static final Predicate<RoomMessage> MESSAGE_FILTER = Predicates.and(
        Predicates.not(ChatMessage.ChatMessageFunctions.isIncomingFilter()),
        Predicates.compose(Predicates.not(Predicates.equalTo(ChatMessage.Status.read)), ChatMessage.ChatMessageFunctions.statusFunction())
    );

    public final ListScroller headerDecor;

    /**
     * A shared player instance; the observer added in the constructor must be removed in clear.
     */
    private final VoicePlayer voicePlayer = VoicePlayer.getInstance(WiperApplication.getInstance());

    private final NotifyObserver observer = new NotifyObserver();
    private final RoomChat conversation;

	public RoomMessageAdapter(RoomChat chat, final StickyListHeadersListView list, WiperClient2 client, ChatMessageBaseView.FileLoaderFactory loaderFactory)
    {
        super(chat, client, loaderFactory);

        this.conversation = chat;

        voicePlayer.addObserver(observer);

        // Wraps the list inside the sticky-headers view together with this adapter.
        headerDecor = new ListScroller(list.getWrappedList(), this);
    }

	@Override
    public void clear()
    {
		super.clear();

		voicePlayer.removeObserver(observer);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		// Runs at most once, and only when the message exists and passes the filter.
		for(final RoomMessage message : OptionalUtils.filterOptional(getRoomMessage(position), MESSAGE_FILTER).asSet())
		{
            // With no running notification service the dismissal is skipped.
            for(final WiperNotificationService service : Optional.fromNullable(WiperApplication.getInstance().notificationService.service.get())
                                                                 .asSet())
            {
                service.dismissRoom(message.getRoomID(), message.getID());
            }

            // Messages carrying service data require a conversation refresh
            if (RoomMessage.SERVICE_FILTER.apply(message))
            {
            	conversation.markLastMessageRead();
            }
		}

		// Row drawing always goes to the base adapter after the side effects.
		return super.getView(position, convertView, parent);
	}


    final class NotifyObserver implements Observer<VoicePlayer>
    {
    	@Override
		public void handleUpdate(VoicePlayer source)
		{
			// Any voice player change redraws every visible row.
			notifyDataSetChanged();
		}
	}
}
