/*
 * Supplies the upload handlers the HTTP client uses: each gives a type name with its upload
 * source, adds string parameters that always include a callback entry, and turns the JSON reply
 * into a result. The avatar and album handlers read a success flag and an id and throw an API
 * exception when the flag is false; the attachment handler maps the reply straight onto
 * FullAttachment and adds serialized metadata when the source has any.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.ralvera.core.connection.WiperApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public final class UploadRequests
{
    /**
     * One shared mapper serves both reply parsing and metadata serialization for all handlers.
     */
    private final static ObjectMapper mapper = JacksonMapperHolder.getMapper();

    @RequiredArgsConstructor
    public static class AvatarUpload implements WiperHttpClient.ResponseHandler<FlakeId>
    {
        private final UploadSource request;

        @Override
        public final FlakeId parse(InputStream content) throws WiperApiException, IOException
        {
            // The reply's data field becomes ok and its id field becomes avatarId; ok being false
            // throws before any id is returned.
            AvatarUpload.UserAvatarResult result = mapper.readValue(content, AvatarUpload.UserAvatarResult.class);
            if (!result.ok) { throw new WiperApiException("Failed to upload avatar", new ApiError(105)); }
            return result.avatarId;
        }

        /**
         * The name comes from getTypeName, so UserAlbumUpload sends "user_album" here while
         * reusing this parse.
         */
        @Override
        public final Pair<String, UploadSource> getPair() { return ImmutablePair.of(this.getTypeName(), this.request); }

        @Override
        public final Map<String, String> getExtraParams() { return Collections.singletonMap("callback", "{response}"); }

        protected String getTypeName() { return "avatar"; }

        @EqualsAndHashCode
        static class UserAvatarResult
        {
            @JsonProperty("data")
            boolean ok;
            @JsonProperty("id")
            FlakeId avatarId;

            /**
             * Public no-argument constructor lets Jackson instantiate the result before filling
             * its fields.
             */
            public UserAvatarResult() {}

            @Override
            public String toString()
            { return "UploadRequest.UserAvatar.Result(OK=" + this.ok + ", avatarID=" + this.avatarId + ")"; }
        }
    }

    public static final class UserAlbumUpload extends AvatarUpload
    {
        public UserAlbumUpload(UploadSource request) { super(request); }

        @Override
        protected final String getTypeName() { return "user_album"; }
    }

    /**
     * Same reply format and failure check as AvatarUpload, but the type name is fixed at "room"
     * and cannot be overridden.
     */
    @RequiredArgsConstructor
    public static final class RoomAlbumUpload implements WiperHttpClient.ResponseHandler<FlakeId>
    {
        private final UploadSource request;

        @Override
        public final FlakeId parse(InputStream content) throws WiperApiException, IOException
        {
            RoomAlbumUpload.RoomAlbumItemResult result = mapper.readValue(content, RoomAlbumUpload.RoomAlbumItemResult.class);
            if (!result.ok) { throw new WiperApiException("Failed to upload avatar", new ApiError(105)); }
            return result.avatarId;
        }

        @Override
        public final Pair<String, UploadSource> getPair() { return ImmutablePair.of("room", this.request); }

        @Override
        public final Map<String, String> getExtraParams() { return Collections.singletonMap("callback", "{response}"); }

        @EqualsAndHashCode
        static class RoomAlbumItemResult
        {
            @JsonProperty("data")
            boolean ok;
            @JsonProperty("id")
            FlakeId avatarId;

            public RoomAlbumItemResult() {}

            @Override
            public String toString()
            { return "UploadRequest.RoomAlbumItem.Result(OK=" + this.ok + ", avatarID=" + this.avatarId + ")"; }
        }
    }

    @RequiredArgsConstructor
    public static final class AttachmentUpload implements WiperHttpClient.ResponseHandler<FullAttachment>
    {
        private final UploadSource request;

        /**
         * No success check here: the reply is mapped straight onto FullAttachment, so only a
         * mapping or read error surfaces as a failure.
         */
        @Override
        public final FullAttachment parse(InputStream content) throws IOException { return mapper.readValue(content, FullAttachment.class); }

        @Override
        @SneakyThrows
        public final Map<String, String> getExtraParams()
        {
            final MetaInfo metaInfo = this.request.getAdditionalMeta().orNull();
            Map<String, String> meta;
            // Without metadata the map holds only the callback entry; with it, the metadata is
            // added as a JSON string under additional-meta.
            if (metaInfo == null) { meta = Collections.singletonMap("callback", "{response}"); }
            else // adding meta-json
            {
                meta = ImmutableMap.of(
                        "callback", "{response}",
                        "additional-meta", mapper.writeValueAsString(metaInfo));
            }
            return meta;
        }

        @Override
        public final Pair<String, UploadSource> getPair() { return ImmutablePair.of("attach", this.request); }
    }
}
