/*
 * Contract for objects that build views for group chat messages, plus Guava helpers to find the
 * binders attached to views. A binder is read back from the view tag under group_message_view_id.
 * HAS_BINDER_TAG filters views that carry such a tag, TO_BINDER reads it, and TO_BINDER_TYPE maps
 * a binder to its BinderType, so they are meant to be chained in that order.
 */
package com.ralvera.android.ui.groups.cell;

import android.view.View;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.client.groupchat.message.RoomMessage;

/**
 * Base interface that is used to fill {@link com.ralvera.client.chat.ChatMessage}s into views.
 *
 */
public interface GroupMessageViewBinder {
    /**
     * Kinds of binder, as reported by getBinderType and extracted by TO_BINDER_TYPE.
     */
    public enum BinderType {
        ServiceViewBinder,
        TextViewBinder,
        ImageViewBinder,
        MediaViewBinder,
        FileViewBinder,
        VoiceNoteViewBinder,
        LocationViewBinder
    }

    Predicate<View> HAS_BINDER_TAG = new Predicate<View>() {
        @Override
        public boolean apply(View input) {
            // Null views and views without the tag are both rejected.
            return input != null && input.getTag(R.id.group_message_view_id) != null;
        }
    };

    Function<View, GroupMessageViewBinder> TO_BINDER = new Function<View, GroupMessageViewBinder>() {
        @Override
        public GroupMessageViewBinder apply(View input) {
            // Casts without checks: a null view throws, and a tag of another type throws
            // ClassCastException, so filter with HAS_BINDER_TAG first.
            return (GroupMessageViewBinder) input.getTag(R.id.group_message_view_id);
        }
    };

    Function<GroupMessageViewBinder, BinderType> TO_BINDER_TYPE = new Function<GroupMessageViewBinder, BinderType>() {
        @Override
        public BinderType apply(GroupMessageViewBinder input) {
            return input.getBinderType();
        }
    };

    BinderType getBinderType();

    /**
     * Create and return view that is suitable to be bound with message of supported type.
     */
    View createView(WiperClient2 client, RoomMessage message, int index, Object user);

}
