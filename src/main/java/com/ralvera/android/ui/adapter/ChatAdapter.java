/*
 * Chat message list adapter that keeps its own copy of the chat's messages, sorted by timestamp
 * and then by ID, and serves rows and sticky day headers from that copy rather than from the chat.
 * When the chat reports an update, the copy is rebuilt on the application executor and the list is
 * refreshed. When the attachment preview cache changes, the list is only refreshed. Both observers
 * are registered in the constructor and removed by destroy.
 */
package com.ralvera.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.attachment.CachedAttachmentPreviewProvider;
import com.ralvera.android.ui.widget.AttachmentView;
import com.ralvera.android.ui.widget.ChatMessageView;
import com.ralvera.android.ui.widget.chat.DateBubbleView;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.Timestamp;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatAdapter extends BaseDataViewAdapter<ChatMessage, Chat> implements Iterable<ChatMessage>, StickyListHeadersAdapter {

    private final Context context;

    private final Chat chat;

    private final AttachmentView.DownloadAttachmentFunction downloadFunction;
    private final CachedAttachmentPreviewProvider attachmentPreviewProvider;
    private final AttachmentPreviewCacheListener attachmentPreviewCacheListener;

    /**
     * Reference instant for the day-based header IDs.
     */
    private static final DateTime EPOCH = new DateTime(0);

    private static final Comparator<ChatMessage> MESSAGE_COMPARATOR = new ChatMessagesComparator();
    /**
     * Replaced as a whole on each rebuild rather than changed in place, so an iterator taken
     * earlier keeps walking the old list.
     */
    private List<ChatMessage> messagesSortedByDate = Collections.emptyList();

    public ChatAdapter(Context context, Chat chat, AttachmentView.DownloadAttachmentFunction downloadFunction, CachedAttachmentPreviewProvider attachmentPreviewProvider) {
        super(chat);

        this.context = context;
        this.chat = chat;
        this.downloadFunction = downloadFunction;

        this.attachmentPreviewProvider = attachmentPreviewProvider;
        this.attachmentPreviewCacheListener = new AttachmentPreviewCacheListener();
        attachmentPreviewProvider.addObserver(attachmentPreviewCacheListener);

        // An empty chat keeps the shared empty list from the field initializer.
        if(chat.size() > 0){
            messagesSortedByDate = rebuildMessagesListSortedByDate(chat);
        }
    }

    @Override
    public void destroy() {
        // The preview listener is removed here because the base class only detaches the chat
        // observer.
        attachmentPreviewProvider.removeObserver(attachmentPreviewCacheListener);
        super.destroy();
    }

    public boolean canFetchOlder(){
        return chat.canFetchOlder();
    }

    /**
     * Counts the sorted copy, not the chat, so the count changes only after a rebuild.
     */
    @Override
    public int getCount() {
        return messagesSortedByDate.size();
    }

    @Override
    public ChatMessage getItem(int i) {
        return messagesSortedByDate.get(i);
    }

    @Override
    public Iterator<ChatMessage> iterator() {
        return messagesSortedByDate.iterator();
    }

    @Override
    public ChatMessageView getView(int position, View convertView, ViewGroup parent) {
        ChatMessageView viewToBind;
        if(convertView == null){
            viewToBind = ChatMessageView.create(context, downloadFunction, attachmentPreviewProvider);
        } else {
            // The cast assumes that recycled views were created by this adapter's getView.
            viewToBind = (ChatMessageView) convertView;
        }

        return bindView(viewToBind, getItem(position));
    }

    protected ChatMessageView bindView(ChatMessageView view, ChatMessage item){
        view.bind(item);

        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        DateBubbleView view;
        if(convertView == null){
            view = DateBubbleView.create(parent.getContext());
        } else {
            view = (DateBubbleView) convertView;
        }

        bindHeaderView(view, position);
        return view;
    }

    protected void bindHeaderView(DateBubbleView view, int position) {
        ChatMessage message = getItem(position);
        Timestamp dateTime = message.getTimestamp();

        view.setDate(dateTime);
    }

    @Override
    public long getHeaderId(int position) {
        ChatMessage message = getItem(position);
        Timestamp dateTime = message.getTimestamp();

        // Messages from the same whole day since the epoch share an ID and so share one header.
        // daysBetween runs from the message to the epoch, so later dates give negative IDs; a
        // message exactly two days after the epoch gives -2. A missing timestamp maps to 0, the
        // same header as the epoch day.
        return dateTime == null ? 0 : Days.daysBetween(new DateTime(dateTime.toMillis()), EPOCH).getDays();
    }

    @Override
    public void handleUpdate(Object update) {
        // Only updates of the wrapped chat itself are of interest
        if(update == chat){
            // The rebuild runs on the executor, and notifyDataSetChanged then posts its own
            // refresh task there as well.
            WiperApplication.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    messagesSortedByDate = rebuildMessagesListSortedByDate(chat);
                    ChatAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }


    // Copies the chat's messages into a separate list and sorts it by timestamp, then by ID
    private List<ChatMessage> rebuildMessagesListSortedByDate(Chat chat) {
        // The size is read once and messages are fetched by index, so messages added during the
        // copy wait for the next update.
        final int chatSize = chat.size();
        if(chatSize > 0){
            List<ChatMessage> tempMessages = Lists.newArrayListWithCapacity(chatSize);
            for(int msgIdx = 0; msgIdx < chatSize; msgIdx++){
                tempMessages.add(chat.get(msgIdx));
            }
            Collections.sort(tempMessages, MESSAGE_COMPARATOR);
            return tempMessages;
        } else {
            return Collections.emptyList();
        }
    }

    public static class ChatMessagesComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage message1, ChatMessage message2) {
            Timestamp timestamp1 = message1.getTimestamp();
            Timestamp timestamp2 = message2.getTimestamp();
            // With nullGreater set to true, messages without a timestamp sort after all timed
            // ones; timestamps 5, null, 3 end up as 3, 5, null.
            int dateDiff = ObjectUtils.compare(timestamp1, timestamp2, true);
            return dateDiff == 0 ? compareByID(message1, message2) : dateDiff;
        }

        private int compareByID(ChatMessage message1, ChatMessage message2) {
            // Ties on timestamp fall back to the ID, where a null ID sorts first under
            // ObjectUtils' default.
            return ObjectUtils.compare(message1.getID(), message2.getID());
        }
    }


    private class AttachmentPreviewCacheListener implements Observer<CachedAttachmentPreviewProvider> {
        @Override
        public void handleUpdate(CachedAttachmentPreviewProvider update) {
            // Cached previews change only how rows look, so the sorted list is kept and the rows
            // are just redrawn.
            ChatAdapter.this.notifyDataSetChanged();
        }
    }

}
