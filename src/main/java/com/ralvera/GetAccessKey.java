/*
 * Requests an access key for one movie from the movie controller. GetAccessKeyRequest passes its
 * movie id to GetAccessKeyCommand, which serializes it as id with type get_access_key. The reply's
 * data object is read into an AccessKey that holds the CloudFront policy, signature, key pair id
 * and an expiry time.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

public final class GetAccessKey
{
	public static final class GetAccessKeyRequest extends TypedApiRequest<GetAccessKeyResult>
	{
		private final long movieID;

		public GetAccessKeyRequest(long movieID)
		{
			this.movieID = movieID;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			return GetAccessKeyCommand.of(movieID);
		}

		@Override
		protected final Class<? extends GetAccessKeyResult> getResultClass()
		{
			return GetAccessKeyResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	@RequiredArgsConstructor(staticName = "of")
	public static final class GetAccessKeyCommand extends ApiCommand
	{
		@JsonProperty("id")
		private final long movieID;


		@Override
		public final String getType()
		{
			return "get_access_key";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class GetAccessKeyResult extends CommandResult
	{
		@JsonProperty("data")
		private AccessKey accessKey;

		@Override
		public String toString()
		{
			return "GetAccessKey.Result(accessKey=" + getAccessKey() + ")";
		}
	}


	@Data
	@ToString
	public static final class AccessKey
	{
		/**
		 * These property names must match the reply's keys exactly, including case and hyphens, or
		 * the values are not bound to these fields.
		 */
		@JsonProperty("CloudFront-Policy")
		private String policy;
		@JsonProperty("CloudFront-Signature")
		private String signature;
		@JsonProperty("CloudFront-Key-Pair-Id")
		private String accessKeyID;
		/**
		 * The expiry is decoded as a UnixTime object rather than kept as a raw number.
		 */
		@JsonProperty("Expires")
		private UnixTime expirationTime;
	}
}
