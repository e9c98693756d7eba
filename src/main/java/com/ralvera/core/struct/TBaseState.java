/*
 * Holds a state snapshot read from JSON as seven maps. Domains are keyed by domain string, and the
 * others by id. Organizations, users and domains are mapped to typed classes, while the remaining
 * maps keep raw JsonNode values. There are no setters, so Jackson fills the annotated private
 * fields directly.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class TBaseState {
    
    /** id -> account options JSON */
    @JsonProperty("account_options")
    private Map<String, JsonNode> accountOptions;
    
    /** id -> JSON */
    @JsonProperty("comments")
    private Map<String, JsonNode> comments;
    
    /** Domain string -> {@link TDomain} */
    @JsonProperty("domains")
    private Map<String, TDomain> domains;
    
    /** id -> {@link TBaseStateOrganization} */
    @JsonProperty("orgs")
    private Map<String, TBaseStateOrganization> organizations;
    
    /** id -> JSON */
    @JsonProperty("topics")
    private Map<String, JsonNode> topics;

    /** id -> {@link TAccountFull} */
    @JsonProperty("users")
    private Map<String, TAccountFull> users;
    
    /** id -> JSON */
    @JsonProperty("walls")
    private Map<String, JsonNode> walls;

    /**
     * Each getter returns the stored map itself rather than a copy. A map is null when its key was
     * absent from the input JSON.
     */
    public Map<String, JsonNode> getAccountOptions() {
        return accountOptions;
    }

    public Map<String, JsonNode> getComments() {
        return comments;
    }

    public Map<String, TDomain> getDomains() {
        return domains;
    }
    
    public Map<String, TBaseStateOrganization> getOrganizations() {
        return organizations;
    }

    public Map<String, JsonNode> getTopics() {
        return topics;
    }

    public Map<String, TAccountFull> getUsers() {
        return users;
    }

    public Map<String, JsonNode> getWalls() {
        return walls;
    }
}
