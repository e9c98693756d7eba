/*
 * Contact record that is read from JSON and also stored by ORMLite, with custom persisters for the
 * account id, the timestamp columns and the overlay column. mergeChanges folds a second contact
 * into this one, field by field, through MergeUtils.mergeValue. Overlay keeps arbitrary JSON
 * properties: Jackson sends each key that matches no declared property to setProperty, and
 * getProperties writes them back out as flat keys.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.db.persister.OverlayPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.j256.ormlite.field.DatabaseField;
import lombok.Data;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contact2
{
	@JsonProperty("id")
	@DatabaseField(columnName = "id", id = true, persisterClass = UAccountIDPersister.class)
	private AccountId ID;
	@JsonProperty("last_event")
	@DatabaseField(columnName = "last_event", persisterClass = UDateTimePersister.class)
	private Timestamp lastEvent;
	@JsonProperty("is_favorite")
	@DatabaseField(columnName = "is_favorite")
	private Boolean favorite;
	@JsonProperty("updated")
	@DatabaseField(columnName = "updated", persisterClass = UDateTimePersister.class)
	private Timestamp lastUpdated;
	@JsonProperty("overlay")
	@DatabaseField(columnName = "overlay", persisterClass = OverlayPersister.class)
	private Overlay overlay;
	@JsonProperty("status")
	@DatabaseField(columnName = "status")
	private ConversationStatus status;

	/**
	 * Changes this contact in place and returns it, not a copy. The id is merged like every other
	 * field, and update must be non-null because its getters are called directly.
	 */
	public final Contact2 mergeChanges(Contact2 update)
	{
		setID(MergeUtils.mergeValue(getID(), update.getID()));
		setLastEvent(MergeUtils.mergeValue(getLastEvent(), update.getLastEvent()));
		setFavorite(MergeUtils.mergeValue(getFavorite(), update.getFavorite()));
		setLastUpdated(MergeUtils.mergeValue(getLastUpdated(), update.getLastUpdated()));
		setOverlay(MergeUtils.mergeValue(getOverlay(), update.getOverlay()));
		setStatus(MergeUtils.mergeValue(getStatus(), update.getStatus()));
		return this;
	}

	@Override
	public String toString() {
		return "TContact(ID=" + getID() + ", lastEvent=" + getLastEvent() + ", favorite=" + getFavorite()
				+ ", lastUpdated=" + getLastUpdated() + ", overlay=" + getOverlay() + ", status=" + getStatus() + ")";
	}

	@Data
	public static final class Overlay
	{
		/**
		 * Concurrent map, so ConcurrentHashMap rejects null names and values; a JSON property set
		 * to null is removed from the map instead of stored.
		 */
		private final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<String, Object>();

		@JsonAnySetter
		public final void setProperty(String name, Object value) {
			if ( value == null ) {
				properties.remove(name);
				return;
			}
			properties.put(name, value);
		}

		@JsonAnyGetter
		public final Map<String, Object> getProperties() {
			// Callers get a read-only view, so every change has to go through setProperty; the
			// view still shows later puts and removals.
			return Collections.unmodifiableMap(properties);
		}

		@Override
		public final boolean equals(Object object) {
			// Two overlays are equal when their property maps hold the same entries. hashCode uses
			// the same map, so the two methods stay consistent.
			if ( object instanceof Overlay ) {
				return properties.equals(((Overlay) object).properties);
			}
			return super.equals(object);
		}

		@Override
		public final int hashCode() {
			return properties.hashCode();
		}

		@Override
		public final String toString() {
			return "Overlay(" + properties.toString() + ")";
		}
	}
}
