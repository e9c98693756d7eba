/*
 * Wraps a Movie as a MediaItem for the media list, copying its ID, title, duration and a cover
 * thumbnail address into the base item and keeping the Movie and an optional video cookie
 * alongside. Items are built only through the static bindInfo factories; the private constructor
 * leaves fields unset until a factory fills them. The public function constants adapt the
 * factories and the cookie getter for use in Guava-style transforms. Two items count as equal when
 * their IDs match, and an item is playable only once it holds a cookie that CookieFetcher accepts
 * for its movie.
 */
package com.ralvera.android.app.wipermedia.video;

import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Optional;
import com.ralvera.BinaryFunction;
import com.ralvera.CookieFetcher;
import com.google.common.base.Function;
import com.ralvera.Movie;
import com.ralvera.Preconditions;
import com.ralvera.StringUtils2;
import com.ralvera.VideoCookie;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.media.MediaItem;

public class MovieMediaItem extends MediaItem {

	/**
	 * Assigned once in bindInfo and never replaced; isValid passes it to CookieFetcher alongside
	 * the cookie.
	 */
	private Movie movie;

	/**
	 * Starts absent, so an item built without a cookie reports isValid false until setVideoCookie
	 * supplies one.
	 */
	private Optional<VideoCookie> videoCookie = Optional.absent();

	private MovieMediaItem() {
	}

	/** Just bind movie info into under-construction item */
	public static MovieMediaItem bindInfo(Movie movie) {
		// With no link and no cookie, the item has no uri and isValid returns false.
		return bindInfo(movie, Optional.<Uri>absent(), Optional.<VideoCookie>absent());
	}

	/** Bind movie info into under-construction item, and set link uri */
	public static MovieMediaItem bindInfo(Movie movie, Optional<Uri> link, Optional<VideoCookie> videoCookie) {
		// Fails before any item is built, so no half-filled item escapes for a null movie.
		Preconditions.checkNotNull(movie);
		final MovieMediaItem movieItem = new MovieMediaItem();
		movieItem.movie = movie;

		movieItem.setID(movie.getID().toString());
		movieItem.setTitle(movie.getTitle());
		movieItem.setSource(Source.MOVIE);
		movieItem.setThumbnailURL(makeThumbnailUri(movie));
		// A movie with no known duration gets length 0 rather than failing.
		movieItem.setLength(movie.getDuration().or(0));

		movieItem.setVideoCookie(videoCookie);

		// asSet holds zero or one element, so the uri is set only when the link is present and is
		// otherwise left as the base class default.
		for (Uri uri : link.asSet()) {
			movieItem.setUri(uri.toString());
		}

		return movieItem;
	}

	private static String makeThumbnailUri(Movie movie) {
		// Reads the server address from the current session on every call, so a session must exist
		// before any item is built.
		final Uri serverUri = Uri.parse(WiperApplication.getInstance().getCurrentSession().getFacade().getServerUri());
		// The cover key is appended as an already-encoded path segment to the server URI, e.g. a
		// key "k1" becomes a final segment "k1" after the server path.
		return Uri.withAppendedPath(serverUri, movie.getVideo().getCover().getKey()).toString();
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof MovieMediaItem) {
			MovieMediaItem otherItem = (MovieMediaItem) object;
			// Only the IDs are compared; movie, title and cookie are ignored, so two items for the
			// same movie with different cookies are equal.
			return StringUtils2.equal(getID(), otherItem.getID());
		}

		return super.equals(object);
	}

	public Movie getMovie() {
		return movie;
	}

	public Optional<VideoCookie> getVideoCookie() {
		return videoCookie;
	}

	@Override
	public int hashCode() {
		// Hashes the same ID that equals compares, keeping the two consistent for MovieMediaItem
		// pairs.
		return getID().hashCode();
	}

	@Override
	public boolean isValid() {
		// An absent cookie short-circuits the check, so get() is never called on an empty
		// Optional.
		return videoCookie.isPresent() && CookieFetcher.isCookieValid(videoCookie.get(), movie);
	}

	public void setVideoCookie(Optional<VideoCookie> videoCookie) {
		this.videoCookie = videoCookie;
	}

	public static final Function<Movie, MediaItem> fromMovie = new MovieBinder();

	public static final BinaryFunction<Movie, Pair<Uri, VideoCookie>, MovieMediaItem> bindInfo =
			new BinaryFunction<Movie, Pair<Uri, VideoCookie>, MovieMediaItem>() {
		@Override public MovieMediaItem apply2(Movie movie, Pair<Uri, VideoCookie> linkAndCookiePair) {
			// Either half of the pair may be null; fromNullable turns a null link or cookie into
			// absent.
			return MovieMediaItem.bindInfo(movie, Optional.fromNullable(linkAndCookiePair.first), Optional.fromNullable(linkAndCookiePair.second));
		}
	};

	public static final Function<MovieMediaItem, Optional<VideoCookie>> getVideoCookie = new VideoCookieGetter();

	/**
	 * Named class behind fromMovie; it builds an item with no link and no cookie.
	 */
	static final class MovieBinder implements Function<Movie, MediaItem> {
		@Override public MediaItem apply(Movie movie) {
			return MovieMediaItem.bindInfo(movie);
		}
	}

	static final class VideoCookieGetter implements Function<MovieMediaItem, Optional<VideoCookie>> {
		@Override public Optional<VideoCookie> apply(MovieMediaItem movieMediaItem) {
			return movieMediaItem.getVideoCookie();
		}
	}

}
