/*
 * Records a presence state, an optional custom status text and a timestamp, with Lombok generating
 * accessors, equals and hashCode. Static predicates compose the presence extractor with an
 * equality test, so collections can be filtered to offline, away or autoaway entries.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicates;
import com.ralvera.Timestamp;

import javax.annotation.Nullable;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

@Data
public class TLastActivity
{
private static final Logger logger = LoggerFactory.getLogger(TLastActivity.class);

public enum Presence
{
	unknown,
	offline,
	online,
	onphone,
	inliveroom,
	away,
	autoaway;
}

/**
 * Reads the presence field directly; the three predicates below are all built on this extractor.
 */
static final class PresenceExtractor implements Function<TLastActivity, Presence>
{
	@Override
	public Presence apply(@Nullable TLastActivity activity)
	{
		return activity.presence;
	}
}

@JsonIgnore
public static final PresenceExtractor presenceExtractor = new PresenceExtractor();

/**
 * Each predicate matches only when presence equals its own constant, so offline and unknown are
 * told apart.
 */
@JsonIgnore
public static final Predicate<TLastActivity> offlinePredicate = Predicates.compose(Predicates.equalTo(Presence.offline), presenceExtractor);
@JsonIgnore
public static final Predicate<TLastActivity> awayPredicate = Predicates.compose(Predicates.equalTo(Presence.away), presenceExtractor);
@JsonIgnore
public static final Predicate<TLastActivity> autoawayPredicate = Predicates.compose(Predicates.equalTo(Presence.autoaway), presenceExtractor);

@JsonProperty("presence")
public Presence presence = Presence.unknown;

@JsonProperty("custom_status")
public String customStatus;

@JsonProperty("time")
public Timestamp time;
}
