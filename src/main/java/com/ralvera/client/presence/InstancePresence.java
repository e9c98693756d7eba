/*
 * Holds an immutable presence record for one instance: its type, mobile flag, custom status,
 * timestamp, live room, and call opponent. Builder collects the values in public fields, and the
 * with* methods return a changed copy only when the value actually differs. Static Guava functions
 * and predicates expose the fields for use with collections. compareTo orders presences by type,
 * then mobile flag, then timestamp and instance id. A null type is read as Unknown everywhere
 * through getType.
 */
package com.ralvera.client.presence;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.ralvera.BinaryFunction;
import com.ralvera.FlakeId;
import com.ralvera.PredicateFactories;
import com.ralvera.UnixTime;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("MethodNameSameAsClassName")
public final class InstancePresence implements Comparable {

	/**
	 * Fields are public and build() performs no checks, so unset fields come out as null or false.
	 * The constructor is package-private; outside callers use builder().
	 */
	public static final class Builder { //NO_UCD
		public String instanceId;

		public Type type;

		public boolean mobile;

		public String customStatus;

		public UnixTime timestamp;

		public FlakeId liveRoomId;

		public String callOpponentId;

		Builder() {
			// Nothing
		}

		public final Builder instanceId(final String value) { this.instanceId = value; return this; }

		public final Builder type(final Type value) { this.type = value; return this; }

		public final Builder mobile(final boolean value) { this.mobile = value; return this; }

		public final Builder customStatus(final String value) { this.customStatus = value; return this; }

		public final Builder timestamp(final UnixTime value) { this.timestamp = value; return this; }

		public final Builder liveRoomId(final FlakeId value) { this.liveRoomId = value; return this; }

		public final Builder callOpponentId(final String value) { this.callOpponentId = value; return this; }

		public final InstancePresence build() {
			return new InstancePresence(instanceId, type, mobile, customStatus, timestamp, liveRoomId, callOpponentId);
		}

		@Override
		public final String toString() {
			return "InstancePresence.Builder(" +
					"instanceID=" + instanceId +
					", type=" + type +
					", mobile=" + mobile +
					", customStatus=" + customStatus +
					", timestamp=" + timestamp +
					", liveRoomID=" + liveRoomId +
					", callOpponentID=" + callOpponentId +
					')';
		}
	}

	public enum Type { //NO_UCD
		/**
		 * Declaration order matters, because compareTo uses the enum's natural order: Unknown <
		 * Offline < Away < Online < InLiveRoom < OnCall.
		 */
		Unknown, Offline, Away, Online, InLiveRoom, OnCall;

		/**
		 * Away counts as online here, whereas onlineTypes, which controls timestamp order in
		 * compareTo, leaves Away out.
		 */
		public final boolean isKindOfOnline() {
			switch (this) {
				case Online:
				case Away:
				case OnCall:
				case InLiveRoom:
					return true;
				default:
					return false;
			}
		}
	}

	public static final class RecentPredicate implements Predicate<UnixTime> {
		private RecentPredicate() {
		}

		@Override
		public final boolean apply(final UnixTime time) {
			return isRecent(time);
		}
	}

	static final class TypeFunction implements Function<InstancePresence, Type> {
		private TypeFunction() {
		}

		@Nullable
		@Override
		public final Type apply(final InstancePresence presence) {
			return presence.getType();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	private static final Logger log = LoggerFactory.getLogger(InstancePresence.class);

	/**
	 * Type Unknown, with every other field null or false.
	 */
	public static final InstancePresence empty;
	private static final Set<Type> onlineTypes;
	public static final Function<InstancePresence, String> instanceIdFunction;
	public static final TimestampFunction timestampFunction;
	public static final TimestampUpdater timestampUpdater;
	public static final TypeFunction typeFunction;
	public static final Predicate<InstancePresence> hasInstanceIdPredicate;
	public static final RecentPredicate recentPredicate;

	static {
		InstancePresence.Builder builder = new InstancePresence.Builder();
		builder.type = Type.Unknown;
		empty = builder.build();

		// Selects the types whose presences sort newest timestamp first in compareTo.
		onlineTypes = ImmutableSet.of(Type.Online, Type.OnCall, Type.InLiveRoom);

		instanceIdFunction = new Function<InstancePresence, String>() {
			@Override
			public final String apply(@Nonnull final InstancePresence presence) {
				return presence.instanceId;
			}
		};
		recentPredicate = new RecentPredicate();

		timestampFunction = new TimestampFunction();
		timestampUpdater = new TimestampUpdater();
		typeFunction = new TypeFunction();
		// instanceIdFunction has to be assigned before this line, because Guava's
		// Predicates.compose rejects a null function.
		hasInstanceIdPredicate = Predicates.compose(PredicateFactories.nonEmptyString, instanceIdFunction);
	}

	public final String instanceId;
	public final Type type;
	public final boolean mobile;
	public final String customStatus;
	public final UnixTime timestamp;
	public final FlakeId liveRoomId;
	public final String callOpponentId;

	public InstancePresence(final String instanceId,
							final Type type,
							final boolean mobile,
							final String customStatus,
							final UnixTime timestamp,
							final FlakeId liveRoomId,
							final String callOpponentId) {
		this.instanceId = instanceId;
		this.type = type;
		this.mobile = mobile;
		this.customStatus = customStatus;
		this.timestamp = timestamp;
		this.liveRoomId = liveRoomId;
		this.callOpponentId = callOpponentId;
	}

	public static Predicate<InstancePresence> hasType(final Type type) {
		// Matches on getType, so hasType(Type.Unknown) also accepts presences whose type field is
		// null.
		return Predicates.compose(Predicates.equalTo(type), typeFunction);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static boolean isRecent(final UnixTime timestamp) {
		// toMinutes truncates, so 659999 ms gives 10 and counts as recent, while 660000 ms gives
		// 11 and does not. A null timestamp throws NullPointerException.
		return TimeUnit.MILLISECONDS.toMinutes(timestamp.elapsedMillis()) <= 10;
	}

	public final Type getType() {
		return type == null ? Type.Unknown : type;
	}

	/**
	 * Returns this when the timestamp is unchanged, so no copy is made for a repeated value.
	 */
	public final InstancePresence withTimestamp(final UnixTime timestamp) {
		return !ObjectUtils.equals(this.timestamp, timestamp) ?
				new InstancePresence(
						this.instanceId,
						this.type,
						this.mobile,
						this.customStatus,
						timestamp,
						this.liveRoomId,
						this.callOpponentId) : this;
	}

	public final InstancePresence withCustomStatus(final String customStatus) {
		return !ObjectUtils.equals(this.customStatus, customStatus) ?
				new InstancePresence(
						this.instanceId,
						this.type,
						this.mobile,
						customStatus,
						this.timestamp,
						this.liveRoomId,
						this.callOpponentId) : this;
	}

	public final InstancePresence withType(final Type type) {
		// Compares against getType, so setting Unknown on a null-type presence returns this, with
		// the field still null.
		return !ObjectUtils.equals(this.getType(), type) ?
				new InstancePresence(
				this.instanceId,
				type,
				this.mobile,
				this.customStatus,
				this.timestamp,
				this.liveRoomId,
				this.callOpponentId) : this;
	}

	@Override
	public final int compareTo(final Object o) {
		final InstancePresence presence = (InstancePresence) o;

		int res = this.getType().compareTo(presence.getType());
		if (res == 0) {
			res = ObjectUtils.compare(this.mobile, presence.mobile);
		}

		if (res == 0) {
			if (onlineTypes.contains(this.getType())) {
				res = ObjectUtils.compare(presence.timestamp, this.timestamp);
			} else {
				res = ObjectUtils.compare(this.timestamp, presence.timestamp);
			}
		}
		if (res == 0) {
			res = ObjectUtils.compare(presence.instanceId, this.instanceId);
		}
		return res;
	}

	@Override
	public final boolean equals(final Object o) {
		// Type is compared through getType, so a null type equals Unknown; hashCode also uses
		// getType to stay consistent with this.
		if (o == this) return true;
		if (!(o instanceof InstancePresence)) return false;
		final InstancePresence other = (InstancePresence) o;
		final Object this$instanceId = this.instanceId;
		final Object other$instanceId = other.instanceId;
		if (this$instanceId == null ? other$instanceId != null : !this$instanceId.equals(other$instanceId))
			return false;
		final Object this$type = this.getType();
		final Object other$type = other.getType();
		if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
		if (this.mobile != other.mobile) return false;
		final Object this$customStatus = this.customStatus;
		final Object other$customStatus = other.customStatus;
		if (this$customStatus == null ? other$customStatus != null : !this$customStatus.equals(other$customStatus))
			return false;
		final Object this$timestamp = this.timestamp;
		final Object other$timestamp = other.timestamp;
		if (this$timestamp == null ? other$timestamp != null : !this$timestamp.equals(other$timestamp)) return false;
		final Object this$liveRoomId = this.liveRoomId;
		final Object other$liveRoomId = other.liveRoomId;
		if (this$liveRoomId == null ? other$liveRoomId != null : !this$liveRoomId.equals(other$liveRoomId))
			return false;
		final Object this$callOpponentId = this.callOpponentId;
		final Object other$callOpponentId = other.callOpponentId;
		if (this$callOpponentId == null ? other$callOpponentId != null : !this$callOpponentId.equals(other$callOpponentId))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// Combines the same seven fields as equals with multiplier 59, using 79 or 97 for the
		// mobile flag.
		final int PRIME = 59;
		int result = 1;
		final Object $instanceId = this.instanceId;
		result = result * PRIME + ($instanceId == null ? 0 : $instanceId.hashCode());
		final Object $type = this.getType();
		result = result * PRIME + ($type == null ? 0 : $type.hashCode());
		result = result * PRIME + (this.mobile ? 79 : 97);
		final Object $customStatus = this.customStatus;
		result = result * PRIME + ($customStatus == null ? 0 : $customStatus.hashCode());
		final Object $timestamp = this.timestamp;
		result = result * PRIME + ($timestamp == null ? 0 : $timestamp.hashCode());
		final Object $liveRoomId = this.liveRoomId;
		result = result * PRIME + ($liveRoomId == null ? 0 : $liveRoomId.hashCode());
		final Object $callOpponentId = this.callOpponentId;
		result = result * PRIME + ($callOpponentId == null ? 0 : $callOpponentId.hashCode());
		return result;
	}

	@Override
	public final String toString() {
		return "InstancePresence(" +
				"instanceID=" + instanceId +
				", type=" + getType() +
				", mobile=" + mobile +
				", customStatus=" + customStatus +
				", timestamp=" + timestamp +
				", liveRoomID=" + liveRoomId +
				", callOpponentID=" + callOpponentId +
				')';
	}

	public final static class TimestampUpdater implements BinaryFunction<InstancePresence, UnixTime, InstancePresence> {
		private TimestampUpdater() {
		}

		@Override
		public final InstancePresence apply2(final InstancePresence presence, final UnixTime timestamp) {
			// Logs at debug level and delegates to withTimestamp, so an unchanged timestamp
			// returns the same instance.
			log.debug("clone presence {} with new timestamp {}", presence, timestamp);
			return presence.withTimestamp(timestamp);
		}
	}

	public final static class TimestampFunction implements Function<InstancePresence, Optional<UnixTime>> {
		private TimestampFunction() {
		}

		@Override
		public final Optional<UnixTime> apply(final InstancePresence presence) {
			// A null timestamp becomes Optional.absent() rather than a null result.
			return Optional.fromNullable(presence.timestamp);
		}
	}

}
