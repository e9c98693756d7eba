/*
 * One filter condition on movies, made of a field, a relation and a value. Relations serialize as
 * their operator text, while fields serialize by constant name. Static factories build common
 * conditions, and Guava functions pull out the field, the value, or the value as an iterable, so
 * callers can group or flatten lists of predicates. Equality and hash cover all three parts, and
 * toString renders the condition as readable text.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class TMoviePredicate
{
private static final Logger logger = LoggerFactory.getLogger(TMoviePredicate.class);

/**
 * No JsonValue is declared here, so the constant names such as country_code are what appears in
 * JSON.
 */
public enum Field
{
	owner,
	created,
	tags,
	country_code,
	is_approved,
	was_curated,
	user_rating,
	locale,
	duration,
	order_index,
	status,
	query;
}

public static final Function<TMoviePredicate, Object> valueExtractor = new Function<TMoviePredicate, Object>()
{
	@Override
	public Object apply(@Nonnull TMoviePredicate predicate)
	{
		return predicate.value;
	}
};

/**
 * Wraps a non-iterable value in a one-element set so single values and collections can be handled
 * alike: a duration of 600 gives [600], a tag Set is returned as is, and a null value gives a set
 * holding null.
 */
public static final Function<TMoviePredicate, Iterable<?>> iterableValueExtractor = new Function<TMoviePredicate, Iterable<?>>()
{
	@Override
	public Iterable<?> apply(@Nonnull TMoviePredicate predicate)
	{
		final Object value = predicate.value;
		return value instanceof Iterable<?> ? (Iterable<?>) value : Collections.singleton(value);
	}
};

/**
 * Each relation carries its operator text, and toString is marked JsonValue, so greaterOrEqual
 * serializes as ">=".
 */
public enum Relation
{
	equals("="),
	notEquals("<>"),
	greater(">"),
	greaterOrEqual(">="),
	less("<"),
	lessOrEqual("<="),
	contains("contains"),
	containsAtLeast("&&"),
	//Full Text search
	searchFor("@@"),
	in("in");

	private Relation(final String key)
	{
		this.key = key;
	}

	@JsonValue
	@Override
	public final String toString()
	{
		return key;
	}

	private final String key;
}

public static final Function<TMoviePredicate, Field> fieldExtractor = new Function<TMoviePredicate, Field>()
{
	@Override
	public Field apply(@Nonnull TMoviePredicate predicate)
	{
		return predicate.field;
	}
};

@JsonProperty("relation")
public final Relation relation;

@JsonProperty("field")
public final Field field;

@JsonProperty("value")
public final Object value;

/**
 * All three parts are stored unchecked; any of them may be null, and equals and hashCode handle
 * null parts.
 */
public TMoviePredicate(@JsonProperty("relation") final Relation relation, @JsonProperty("field") final Field field, @JsonProperty("value") final Object value)
{
	this.relation = relation;
	this.field = field;
	this.value = value;
}

/**
 * Matches a rating of at least 0.7, stored as a Double.
 */
public static TMoviePredicate highRating()
{
	return TMoviePredicate.create(Relation.greaterOrEqual, Field.user_rating, .7D);
}

/**
 * Strict less-than, while longerThan uses >=, so shorterThan(600) and longerThan(600) split
 * durations with no overlap and no gap: 599 falls in the first, 600 in the second.
 */
public static TMoviePredicate shorterThan(final int seconds)
{
	return TMoviePredicate.create(Relation.less, Field.duration, seconds);
}

public static TMoviePredicate longerThan(final int seconds)
{
	return TMoviePredicate.create(Relation.greaterOrEqual, Field.duration, seconds);
}

public static TMoviePredicate create(final Relation relation, final Field field, final Object value)
{
	return new TMoviePredicate(relation, field, value);
}

/**
 * The value is the Set itself, which iterableValueExtractor returns unchanged.
 */
public static TMoviePredicate inCountries(final Set<String> codes)
{
	return TMoviePredicate.create(Relation.in, Field.country_code, codes);
}

public static TMoviePredicate inLocales(final Set<String> locales)
{
	return TMoviePredicate.create(Relation.in, Field.locale, locales);
}

public static TMoviePredicate completed()
{
	return TMoviePredicate.create(Relation.equals, Field.status, "completed");
}

/**
 * Uses the contains relation with the whole tag set as the value.
 */
public static TMoviePredicate withTags(final Set<String> tags)
{
	return TMoviePredicate.create(Relation.contains, Field.tags, tags);
}

/**
 * The query is stored as the given CharSequence, so equality follows that object's equals: a
 * String and a StringBuilder holding the same text are not equal.
 */
public static TMoviePredicate search(final CharSequence query)
{
	return TMoviePredicate.create(Relation.searchFor, Field.query, query);
}

/**
 * Equal when relation, field and value all match, with null matching null.
 */
@Override
public boolean equals(final Object o)
{
	if (o == this)
	{
		return true;
	}
	if (!(o instanceof TMoviePredicate))
	{
		return false;
	}
	final TMoviePredicate other = (TMoviePredicate) o;
	final Object this$relation = this.relation;
	final Object other$relation = other.relation;
	if (this$relation == null ? other$relation != null : !this$relation.equals(other$relation))
	{
		return false;
	}
	final Object this$field = this.field;
	final Object other$field = other.field;
	if (this$field == null ? other$field != null : !this$field.equals(other$field))
	{
		return false;
	}
	final Object this$value = this.value;
	final Object other$value = other.value;
	if (this$value == null ? other$value != null : !this$value.equals(other$value))
	{
		return false;
	}
	return true;
}

/**
 * Combines relation, field and value with multiplier 59 and counts a null part as 0, in line with
 * equals.
 */
@Override
public int hashCode()
{
	final int PRIME = 59;
	int result = 1;
	final Object $relation = this.relation;
	result = result * PRIME + ($relation == null ? 0 : $relation.hashCode());
	final Object $field = this.field;
	result = result * PRIME + ($field == null ? 0 : $field.hashCode());
	final Object $value = this.value;
	result = result * PRIME + ($value == null ? 0 : $value.hashCode());
	return result;
}

/**
 * Joins the parts with spaces: shorterThan(600) renders as "duration < 600", because the relation
 * prints its operator text.
 */
@Override
public String toString()
{
	return this.field + " " + this.relation + " " + this.value;
}
}
