package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.storage.IndexedEntity;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import com.ralvera.FlakeId;

@Data
@EqualsAndHashCode(callSuper=true)
public class TFullAttachment extends TAttachment implements IndexedEntity<FlakeId> {

	/**
	 * Defaults to an empty immutable list, so adding to it without first setting a new list
	 * throws.
	 */
	@JsonProperty("preview")
	private List<TAttachment> previews = Collections.emptyList();
		
}
