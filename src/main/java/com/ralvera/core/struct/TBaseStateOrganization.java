/*
 * Adds an alias and a corporate wall flake ID to the full organization record, and
 * Lombok-generated equality also compares the inherited fields.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import com.ralvera.FlakeId;

/**
 * Base state information about organization
 */
@Data @EqualsAndHashCode(callSuper = true) @ToString
public class TBaseStateOrganization extends TFullOrganization {
    @JsonProperty("alias") private String alias;
    @JsonProperty("corporate_wall") private FlakeId corporateWall;
}
