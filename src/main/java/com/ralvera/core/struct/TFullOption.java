/*
 * Models a named option with an arbitrary value and a read-only flag, written to and read from
 * JSON under the keys name, value and readonly. Reading goes through the nested Deserializer,
 * which picks how to bind the value from the option's name and the shape of the value node.
 * Options can also be built from map entries through fromEntry, and these are never read-only.
 * Equality and hash cover all three fields, while getID exposes only the name.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ralvera.Identifiable;
import com.ralvera.JacksonMapperHolder;
import com.ralvera.MovieQuery;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

@SuppressWarnings("unchecked")
@JsonDeserialize(using = TFullOption.Deserializer.class)
public class TFullOption implements Identifiable<String>
{
/**
 * Shared mapper that the deserializer uses to bind each value node.
 */
private static final ObjectMapper mapper = JacksonMapperHolder.getMapper();

//	  NAME                VALUE                   READ_ONLY
@JsonCreator
public TFullOption(@JsonProperty("name") String name, @JsonProperty("value") Object value, @JsonProperty("readonly") boolean readonly)
{
	this.name = name;
	this.value = value;
	this.readonly = readonly;
}

/**
 * Guava function returning the raw value, for transforming collections of options.
 */
public static final Function<TFullOption, Object> valueExtractor = new Function<TFullOption, Object>()
{
	@Override
	public Object apply(@Nonnull TFullOption t)
	{
		return t.value;
	}
};

@JsonProperty("name")
private final String name;

@JsonProperty("value")
public final Object value;

@JsonProperty("readonly")
private final boolean readonly;

public static class Deserializer extends JsonDeserializer<TFullOption>
{
	@Override
	public TFullOption deserialize(JsonParser jp,
	                               DeserializationContext ctx) throws IOException
	{
		final JsonNode tree = (JsonNode) jp.getCodec().readTree(jp);
		final JsonNode valueNode = tree.get("value");
		// The JSON object must carry both name and readonly, since Jackson's get returns null for
		// an absent key.
		final String name = tree.get("name").asText();
		final boolean readOnly = tree.get("readonly").asBoolean();
		final Object value;
		// The movie_filter option has its value bound to MovieQuery; every other name gets an
		// untyped value.
		if ("movie_filter".equals(name))
		{
			value = mapper.treeToValue(valueNode, MovieQuery.class);
		}
		else
		{
			// An array node becomes a generic list, so [1,2] yields a list of two Integers.
			if (valueNode.isArray())
			{
				value = mapper.treeToValue(valueNode, Object.class);
			}
			else
			{
				// Non-array values arrive as JSON text and are parsed separately
				value = mapper.readValue(valueNode.asText(), Object.class);
			}
		}

		return new TFullOption(name, value, readOnly);
	}
}

/**
 * Builds an option named by the entry's key with the entry's value, always with readonly false.
 */
static final class EntryConverter implements Function<Map.Entry<String, Object>, TFullOption>
{
	@Override
	public TFullOption apply(@Nonnull Map.Entry<String, Object> entry)
	{
		return new TFullOption(entry.getKey(), entry.getValue(), false);
	}
}

public static final Function<Map.Entry<String, Object>, TFullOption> fromEntry = new EntryConverter();

/**
 * Two options are equal when name, value and readonly all match, with null matching null; value
 * equality rests on the value's own equals.
 */
@Override
public boolean equals(final Object o)
{
	if (o == this)
	{
		return true;
	}
	if (!(o instanceof TFullOption))
	{
		return false;
	}
	final TFullOption other = (TFullOption) o;
	final Object this$name = this.name;
	final Object other$name = other.name;

	if (this$name == null ? other$name != null : !this$name.equals(other$name))
	{
		return false;
	}
	final Object this$value = this.value;
	final Object other$value = other.value;

	if (this$value == null ? other$value != null : !this$value.equals(other$value))
	{
		return false;
	}
	if (this.readonly != other.readonly)
	{
		return false;
	}
	return true;
}

/**
 * The ID is the name alone, so two options with the same name but different values share an ID
 * even though equals tells them apart.
 */
@JsonIgnore
@Override
public String getID()
{
	return this.name;
}

@Override
public int hashCode()
{
	// Folds each field in with multiplier 59, and readonly adds 79 or 97; with null name and value
	// and readonly true: ((1*59)*59)*59+79 = 205458.
	final int PRIME = 59;
	int result = 1;
	final Object $name = this.name;
	result = result * PRIME + ($name == null ? 0 : $name.hashCode());
	final Object $value = this.value;
	result = result * PRIME + ($value == null ? 0 : $value.hashCode());
	result = result * PRIME + (this.readonly ? 79 : 97);
	return result;
}
}
