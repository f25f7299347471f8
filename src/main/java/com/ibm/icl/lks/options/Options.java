package com.ibm.icl.lks.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the contents of a license options file.
 */
public class Options {
    /**
     * Gets the list of all {@code Group} directives.
     * 
     * @return the list of all {@code Group} directives.
     */
    @JsonProperty("Group")
    public List<Group> getGroup() {
        // The returned list is the live field, not a copy, so changes made through it change these
        // options.
        return group;
    }

    /**
     * Gets the {@code GroupSensitivity} directive.
     * 
     * @return the {@code GroupSensitivity} directive.
     */
    @JsonProperty("GroupSensitivity")
    public GroupSensitivity getGroupSensitivity() {
        return groupSensitivity;
    }

    /**
     * Gets the list of all {@code Include} directives.
     * 
     * @return the list of all {@code Include} directives.
     */
    @JsonProperty("Include")
    public List<Include> getInclude() {
        return include;
    }

    /**
     * Gets the list of all {@code IncludeAll} directives.
     * 
     * @return the list of all {@code IncludeAll} directives.
     */
    @JsonProperty("IncludeAll")
    public List<IncludeAll> getIncludeAll() {
        return includeAll;
    }

    /**
     * Gets the list of all {@code Exclude} directives.
     * 
     * @return the list of all {@code Exclude} directives.
     */
    @JsonProperty("Exclude")
    public List<Exclude> getExclude() {
        return exclude;
    }

    /**
     * Gets the list of all {@code ExcludeAll} directives.
     * 
     * @return the list of all {@code ExcludeAll} directives.
     */
    @JsonProperty("ExcludeAll")
    public List<ExcludeAll> getExcludeAll() {
        return excludeAll;
    }

    /**
     * Gets the list of all {@code Reserve} directives.
     * 
     * @return the list of all {@code Reserve} directives.
     */
    @JsonProperty("Reserve")
    public List<Reserve> getReserve() {
        return reserve;
    }

    /**
     * Gets the list of all {@code Timeout} directives.
     * 
     * @return the list of all {@code Timeout} directives.
     */
    @JsonProperty("Timeout")
    public List<Timeout> getTimeout() {
        return timeout;
    }

    /**
     * Gets the list of all {@code TimeoutAll} directives.
     * 
     * @return the list of all {@code TimeoutAll} directives.
     */
    @JsonProperty("TimeoutAll")
    public List<TimeoutAll> getTimeoutAll() {
        return timeoutAll;
    }

    /**
     * Adds a {@code Group} directive.
     * 
     * @param group the directive to add.
     */
    @JsonProperty("Group")
    public void addGroup(Group group) {
        // Each call appends one directive, so repeated directives accumulate in input order and
        // duplicates are kept.
        this.group.add(group);
    }

    /**
     * Sets the {@code GroupSensitivity} directive.
     * 
     * @param groupSensitivity the directive to set.
     */
    @JsonProperty("GroupSensitivity")
    public void setGroupSensitivity(GroupSensitivity groupSensitivity) {
        // Unlike the list directives this is a single value, so a later call replaces an earlier
        // one.
        this.groupSensitivity = groupSensitivity;
    }

    /**
     * Adds an {@code Include} directive.
     * 
     * @param include the directive to add.
     */
    @JsonProperty("Include")
    public void addInclude(Include include) {
        this.include.add(include);
    }

    /**
     * Adds an {@code IncludeAll} directive.
     * 
     * @param include the directive to add.
     */
    @JsonProperty("IncludeAll")
    public void addIncludeAll(IncludeAll include) {
        this.includeAll.add(include);
    }

    /**
     * Adds an {@code Exclude} directive.
     * 
     * @param exclude the directive to add.
     */
    @JsonProperty("Exclude")
    public void addExclude(Exclude exclude) {
        this.exclude.add(exclude);
    }

    /**
     * Adds an {@code ExcludeAll} directive.
     * 
     * @param exclude the directive to add.
     */
    @JsonProperty("ExcludeAll")
    public void addExcludeAll(ExcludeAll exclude) {
        this.excludeAll.add(exclude);
    }

    /**
     * Adds a {@code Reserve} directive.
     * 
     * @param reserve the directive to add.
     */
    @JsonProperty("Reserve")
    public void addReserve(Reserve reserve) {
        this.reserve.add(reserve);
    }

    /**
     * Adds a {@code Timeout} directive.
     * 
     * @param timeout the directive to add.
     */
    @JsonProperty("Timeout")
    public void addTimeout(Timeout timeout) {
        this.timeout.add(timeout);
    }

    /**
     * Adds a {@code TimeoutAll} directive.
     * 
     * @param timeoutAll the directive to add.
     */
    @JsonProperty("TimeoutAll")
    public void addTimeoutAll(TimeoutAll timeoutAll) {
        this.timeoutAll.add(timeoutAll);
    }

    /**
     * The lists start empty, so their getters return an empty list rather than null when the file
     * has no such directive.
     */
    @JsonProperty("Group")
    private List<Group> group = new ArrayList<>();
    
    /**
     * Stays null when the file has no GroupSensitivity directive, so callers must check for null.
     */
    @JsonProperty("GroupSensitivity")
    private GroupSensitivity groupSensitivity = null;
    
    @JsonProperty("Include")
    private List<Include> include = new ArrayList<>();
    
    @JsonProperty("IncludeAll")
    private List<IncludeAll> includeAll = new ArrayList<>();
    
    @JsonProperty("Exclude")
    private List<Exclude> exclude = new ArrayList<>();
    
    @JsonProperty("ExcludeAll")
    private List<ExcludeAll> excludeAll = new ArrayList<>();
    
    @JsonProperty("Reserve")
    private List<Reserve> reserve = new ArrayList<>();
    
    @JsonProperty("Timeout")
    private List<Timeout> timeout = new ArrayList<>();
    
    @JsonProperty("TimeoutAll")
    private List<TimeoutAll> timeoutAll = new ArrayList<>();
}
