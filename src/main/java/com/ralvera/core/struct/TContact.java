/*
 * Contact record that is both a JSON payload and an ORMLite table row, keyed by account ID, with
 * timestamps converted by custom persisters and a free-form Overlay property bag stored in one
 * column. mergeChanges folds a partial update into the current instance field by field. Overlay
 * gives arbitrary JSON keys a place to land, and they are written back out as flat properties.
 * Null fields are left out of JSON.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.db.persister.OverlayPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.j256.ormlite.field.DatabaseField;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.NoArgsConstructor;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
public class TContact {
	
	@JsonProperty("id")
	@DatabaseField(columnName="id", id=true, persisterClass=UAccountIDPersister.class)
	private AccountId ID;
	
	@JsonProperty("last_event")
	@DatabaseField(columnName="last_event", persisterClass=UDateTimePersister.class)
	private Timestamp lastEvent;
	
	@JsonProperty("is_favorite")
	@DatabaseField(columnName="is_favorite")
	private Boolean favorite;
	
	@JsonProperty("updated")
	@DatabaseField(columnName="updated", persisterClass=UDateTimePersister.class)
	private Timestamp lastUpdated;
	
	@JsonProperty("overlay")
	@DatabaseField(columnName="overlay", persisterClass=OverlayPersister.class)
	private Overlay overlay;
	
	
	/**
	 * Passes each of the five fields through Merge.maybeUpdated, current value first and incoming
	 * value second, and stores the result. It changes this instance and returns it for chaining.
	 * The update must be non-null, or the first getter call throws.
	 */
	protected final TContact mergeChanges(TContact update) {	
		this.setID(Merge.maybeUpdated(this.getID(), update.getID()));
		this.setLastEvent(Merge.maybeUpdated(this.getLastEvent(), update.getLastEvent()));
		this.setFavorite(Merge.maybeUpdated(this.getFavorite(), update.getFavorite()));
		this.setLastUpdated(Merge.maybeUpdated(this.getLastUpdated(), update.getLastUpdated()));
		this.setOverlay(Merge.maybeUpdated(this.getOverlay(), update.getOverlay()));
		
		return this;
	}


	/**
	 * Custom properties bag, backed by a concurrent map.
	 */
	public static final class Overlay {

		/**
		 * ConcurrentHashMap rejects null keys and values, so setProperty with either null throws
		 * NullPointerException.
		 */
		private final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();
		
		
		@JsonAnyGetter
		public Map<String, Object> getProperties() {
			// Returns a read-only view over the live map, so later setProperty calls show through
			// it.
			return Collections.unmodifiableMap(properties);
		}
		
		
		@JsonAnySetter
		public void setProperty(String key, Object prop) {
			properties.put(key, prop);
		}
		
		
		public Overlay withProperty(String key, Object prop) {
			setProperty(key, prop);
			return this;
		}
		
		
		@Override
		public String toString() {
			return "Overlay(" + properties.toString() + ")";
		}
		
		
		@Override
		public boolean equals(Object o) {
			// Compares by map contents; an argument that is not an Overlay falls back to identity
			// comparison.
			return o instanceof Overlay ? properties.equals(((Overlay) o).properties) : super.equals(o);
		}
		
		
		@Override
		public int hashCode() {
			return properties.hashCode();
		}
		
	}

	
}
