/*
 * Read-only scenario description; no constructor or setter assigns the fields, so they hold
 * defaults unless filled reflectively, as a JSON parser does.
 */
package com.tellelin.android.data;

/**
 * An activable scenario.
 */
public class ScenarioTO {
    private long scenarioId;
    private String name;
    private String description;
    private boolean active;

    public long getScenarioId() {
        return scenarioId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }
}
