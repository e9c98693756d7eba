/*
 * Describes multipart uploads for the backend: each request names the file part, supplies extra
 * form fields, and turns the response body into a result. UserAvatar and WallAvatar share one
 * parser that yields the new avatar's FlakeId, WallAvatar adding only a wall_id field. Attachment
 * maps the body straight to a TFullAttachment. All parsing goes through one static ObjectMapper.
 */
package com.ralvera.core.connection.wiper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.wiper.backend.WiperApiConnectionBackend;
import com.ralvera.core.protocol.request.ApiRequest;
import com.ralvera.core.struct.TError;
import com.ralvera.core.struct.TFullAttachment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import com.ralvera.FlakeId;

public class UploadRequest {

    /**
     * A configured ObjectMapper is thread-safe for reading, so one shared instance serves every
     * request.
     */
    private static final ObjectMapper objectMapper = ApiRequest.createDefaultObjectMapper();

    public static class UserAvatar implements WiperApiConnectionBackend.UploadRequest<FlakeId> {

        private final UploadData data;

        public UserAvatar(UploadData data) {
            this.data = data;
        }

        @Override
        public Pair<String, UploadData> getUploadedDataPart() {
            return ImmutablePair.of("avatar", data);
        }

        @Override
        public Map<String, String> getExtraParts() {
            // singletonMap is immutable, which is why WallAvatar copies it before adding its
            // field.
            return Collections.singletonMap("callback", "{response}");
        }

        @Override
        public FlakeId buildResult(InputStream responseStream) throws IOException, WiperApiException {
            // The JSON "data" field fills the OK flag and "id" fills the avatar ID.
            final Result result = objectMapper.readValue(responseStream, Result.class);
            if (!result.isOK()) {
                TError error = new TError(105);
                // A false flag is raised as an exception rather than returning null, so callers
                // never receive an ID for a failed upload.
                throw new WiperApiException("Failed to upload avatar", error);
            }
            return result.getAvatarID();
        }

        @Data
        private static class Result {
            @JsonProperty("data")
            private boolean OK;
            @JsonProperty("id")
            private FlakeId avatarID;
        }
    }

    public static class WallAvatar extends UserAvatar {

        private final FlakeId wallID;

        public WallAvatar(FlakeId wallID, UploadData file) {
            super(file);
            // wallID is checked at construction, so getExtraParts can call toString on it later
            // without a null check.
            this.wallID = Validate.notNull(wallID);
        }

        @Override
        public Map<String, String> getExtraParts() {
            // Copies into a HashMap because the parent's map is immutable; the result holds both
            // "callback" and "wall_id".
            Map<String, String> extraParts = new HashMap<>(super.getExtraParts());
            extraParts.put("wall_id", wallID.toString());
            return extraParts;
        }
    }

    public static class Attachment implements WiperApiConnectionBackend.UploadRequest<TFullAttachment> {

        private final UploadData attachment;

        public Attachment(UploadData attachment) {
            this.attachment = attachment;
        }

        @Override
        public Pair<String, UploadData> getUploadedDataPart() {
            // The file goes under part name "attach" here, versus "avatar" for the avatar uploads.
            return ImmutablePair.of("attach", attachment);
        }

        @Override
        public Map<String, String> getExtraParts() {
            return Collections.singletonMap("callback", "{response}");
        }

        @Override
        public TFullAttachment buildResult(InputStream responseStream) throws IOException, WiperApiException {
            // No success flag is checked; whatever the body holds is mapped straight onto
            // TFullAttachment.
            return objectMapper.readValue(responseStream, TFullAttachment.class);
        }
    }
}
