/*
 * Turns strings into java.net URIs and extracts a media id from URIs that point under the current
 * session's server at a /video/ or /v/ path. A numeric id becomes the right side of an Either as a
 * Long, and any other id becomes the left side as the raw String. The two Function constants let
 * these steps be chained over Optionals and collections.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WiperUriParser {
	/**
	 * URI.create throws IllegalArgumentException on a syntax error, and that case is turned into
	 * absent.
	 */
	public static final Function<String, Optional<URI>> PARSE_URI = new Function<String, Optional<URI>>() {
		                                                               public Optional<URI> apply(@Nonnull String input) {
			                                                               try {
				                                                               URI uri = URI.create(
						                                                               input);
				                                                               return Optional.of(uri);
			                                                               } catch (IllegalArgumentException e) {
				                                                               return Optional.absent();
			                                                               }
		                                                               }
	                                                               };
	
	public static final Function<URI, Optional<Either<String, Long>>> MEDIA_ID = new Function<URI, Optional<Either<String, Long>>>() {
		                                                                            @Nullable
		                                                                            public Optional<Either<String, Long>> apply(
				                                                                            URI input) {
			                                                                            return resolveMediaRef(
					                                                                            input);
		                                                                            }
	                                                                            };
	
	/**
	 * Absent when there is no current session, because the server URI to compare against comes
	 * from the session.
	 */
	public static Optional<Either<String, Long>> resolveMediaRef(URI uri) {
		final Optional<WiperClient2> session = Optional.fromNullable(WiperApplication.getInstance().getCurrentSession());
		
		return session.isPresent()
		       ? parseMediaId(session.get().api.getConnectionSettings().getServerUri(), uri)
		       : Optional.<Either<String, Long>>absent();
	}
	
	private static Optional<Either<String, Long>> parseMediaId(URI apiUri, URI mediaUri) {
		URI rawId = apiUri.relativize(mediaUri);
		// URI.relativize returns its argument unchanged when it does not lie under the server URI,
		// so identity here means the media URI points elsewhere.
		if (rawId == mediaUri) return Optional.absent();
		
		// relativize leaves the path without its leading slash ("video/42/x"), so it is put back.
		String path = "/" + rawId.getPath();
		if (!(path.startsWith("/video/") || path.startsWith("/v/"))) return Optional.absent();
		
		// A limit of 4 keeps the tail together: /video/42/x/y splits into "", video, 42 and x/y,
		// so index 2 holds the id.
		String[] sections = path.split("/", 4);
		// Index 2 always exists because the path starts with /video/ or /v/; for a bare /v/ it is
		// the empty string.
		Optional<String> sectionId = OptionalUtils.emptyToAbsent(sections[2]);
		
		return sectionId.transform(new Function<String, Either<String, Long>>() {
			@Override
			public final Either<String, Long> apply(@Nonnull String input) {
				return parseMediaId(input);
			}
		});
	}
	
	/**
	 * Example: "42" gives Right(42L); "abc", or a number too large for a long, fails parseLong and
	 * gives Left with the text unchanged.
	 */
	static Either<String, Long> parseMediaId(String input) {
		try {
			return Either.ofRight(Long.parseLong(input));
		} catch (NumberFormatException e) {
			return Either.ofLeft(input);
		}
	}
}
