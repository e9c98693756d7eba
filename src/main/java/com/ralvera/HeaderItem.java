package com.ralvera;

/**
 * A header row of the group message list (view type 0), as opposed to a MessageItem.
 */
public abstract class HeaderItem implements ContentSource {
}
