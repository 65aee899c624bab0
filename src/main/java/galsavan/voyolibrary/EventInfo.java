/*
 * Plain mutable holder for one event's location, type and severity, filled through setters and
 * read through getters with no checks.
 */
package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Enumerations.EventType;

/**
 * One event's location, type and severity.
 */
public class EventInfo {

    // Single location
    public LocationCoordinate location;

    // Event type
    public EventType type;

    // Event severity
    public AlertSeverity severity;

    /**
     * Fields stay null until set, so each getter can return null on a fresh instance.
     */
    public void setLocation(LocationCoordinate _location) {
        this.location = _location;
    }

    public void setType(EventType _type) {
        this.type = _type;
    }

    public void setSeverity(AlertSeverity _severity) {
        this.severity = _severity;
    }

    public LocationCoordinate getLocation() {
        return this.location;
    }

    public EventType getType() {
        return this.type;
    }

    public AlertSeverity getSeverity() {
        return this.severity;
    }


}
