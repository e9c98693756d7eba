/*
 * Builds views for the pieces of a group chat. A recycled view already tagged with the same item
 * is returned untouched. A user message is routed by payload type, either to a dedicated binder or
 * to the base class's media view. A service message uses a service binder, and any other message
 * or element gets an empty placeholder view. Each dedicated binder is taken from the recycled
 * view's tag when one is there, otherwise created, and it must be of the kind the branch expects.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.groups.adapter.GroupMessagePieceViewBinder;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GroupMessageBinder extends GroupMessagePieceViewBinder
{
    private static final Logger LOG = LoggerFactory.getLogger(GroupMessageBinder.class);

    @NonNull
    private final RoomChat conversation;

    public GroupMessageBinder(final RoomChat conversation, WiperClient2 client, ChatMessageBaseView.FileLoaderFactory loaderFactory)
    {
        super(client, loaderFactory);

        this.conversation = conversation;
    }

    @Override
    public int getViewTypeCount()
    {
        // One view type is added to those of the base binder.
        return super.getViewTypeCount() + 1;
    }

    public final View getPieceView(ContentSource item, View convertView, ViewGroup parent)
    {
        // A recycled view already showing this piece (tagged with it) is returned as it is, with
        // no binding done here.
        View view = (convertView != null && convertView.getTag() == item) ? convertView : null;

        if (view != null)
        {
            // Cached view found
        }
        else if (item instanceof MessageItem)
        {
            MessageItem messageItem = (MessageItem) item;
            RoomMessage.Type type = messageItem.message.getType();

            if (type == RoomMessage.Type.user)
            {
                Context context = parent.getContext();
                RoomMessage message = messageItem.message;
                Object payload = messageItem.payload;
                boolean fromMe = message.isIncoming();

                switch (message.getPayloadType())
                {
                    case text:
                    {
                        // The parent's measured width is 0 if the parent has not been measured
                        // yet.
                        int width = parent.getMeasuredWidth();

                        // A binder tagged on the recycled view is reused; otherwise a new text
                        // binder is made for this message.
                        GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                            ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                            : new TextMessageViewBinder(context, fromMe);

                        // Throws IllegalStateException if the recycled view belongs to a different
                        // kind of message, so the view types must keep such views apart.
                        Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.TextViewBinder);

                        view = binder.createView(client, message, width, payload);

                        break;
                    }
                    case youtube:
                    case wiper_film:
                    {
                        int width = parent.getMeasuredWidth();

                        GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                            ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                            : new MediaMessageViewBinder(context, fromMe);

                        Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.MediaViewBinder);

                        view = binder.createView(client, message, width, payload);
                        break;
                    }
                    // These payloads go to the base class's view, which gets the recycled view and
                    // the width.
                    case image:
                    case shortie:
                    case video:
                        view = super.getView(context, convertView, message, parent.getMeasuredWidth(), fromMe, payload);
                        break;

                    case file:
                        // Files that pass attachmentFilter use the base media view; all other files
                        // use the file binder.
                        if (OptionalUtils.filterOptional(message.getAttachment(), attachmentFilter).isPresent())
                        {
                            view = super.getView(context, convertView, message, parent.getMeasuredWidth(), fromMe, payload);
                        }
                        else
                        {
                            int width = parent.getMeasuredWidth();

                            GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                                ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                                : new FileMessageViewBinder(context, fromMe, fileLoaderFactory);

                            // Same reuse check as above, for file binders.
                            Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.FileViewBinder);

                            view = binder.createView(client, message, width, payload);
                        }
                        break;

                    case voice_note:
                    {
                        int width = parent.getMeasuredWidth();

                        GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                            ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                            : new VoiceNoteMessageViewBinder(context, fromMe);

                        Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.VoiceNoteViewBinder);

                        view = binder.createView(client, message, width, payload);
                        break;
                    }

                    case location:
                    {
                        int width = parent.getMeasuredWidth();

                        GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                            ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                            : new LocationMessageViewBinder(context, fromMe);

                        Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.LocationViewBinder);

                        view = binder.createView(client, message, width, payload);
                        break;
                    }

                    // Any other payload type stops the list from drawing with an
                    // unsupported-operation exception.
                    default:
                        throw Exceptions.unsupported("Don't know how to draw service item, type: " + message.getPayloadType());
                }
            }
            else if (type == RoomMessage.Type.service)
            {
                Context context = parent.getContext();
                RoomMessage message = messageItem.message;

                GroupMessageViewBinder binder = GroupMessageViewBinder.HAS_BINDER_TAG.apply(convertView)
                                                ? GroupMessageViewBinder.TO_BINDER.apply(convertView)
                                                : new ServiceMessageViewBinder(context);

                // A recycled binder of any other kind fails this check just as in the user-message
                // branches.
                Preconditions.checkState(binder.getBinderType() == GroupMessageViewBinder.BinderType.ServiceViewBinder);

                view = binder.createView(client, message, parent.getMeasuredWidth(), messageItem.payload);
            }
            else
            {
                // An unknown message type is logged and drawn as an empty view rather than
                // failing.
                logger.error("Unable to get view, unknown message type: {}", type);

                view = new View(parent.getContext());
            }
        }
        else
        {
            // A header (or any other element) falls back to an empty placeholder view.
            LOG.error("Unknown chat element type: {}", item.getClass());

            view = new View(parent.getContext());
        }

        return view;
    }
}
