/*
 * Guava function used by YoutubeClient.loadChannel to turn the channel response string into
 * ChannelInfo2 via ChannelInfo2.parse; any parse exception is rethrown unchanged and fails the
 * transformed future.
 */
package com.ralvera;

import com.google.common.base.Function;

final class ChannelParser implements Function {
    final YoutubeVideoLoader loader;

    ChannelParser(YoutubeVideoLoader loader) {
        this.loader = loader;
    }

    private static ChannelInfo2 parseChannel(String in) {
        ChannelInfo2 out;

        try {
            out = ChannelInfo2.parse(in);
        } catch (Throwable t) {
            //TODO: Fix error handling
            throw t;
        }

        return out;
    }

    @Override
    public final Object apply(Object input) {
        return parseChannel((String) input);
    }
}
