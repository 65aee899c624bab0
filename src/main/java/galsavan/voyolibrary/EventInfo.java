package galsavan.voyolibrary;

import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Enumerations.EventType;

/**
 * All fields are static, so every instance shares one location, type and severity, and setting a
 * value on one instance changes it for all.
 */
public class EventInfo {

    // Single location
    public static LocationCoordinate location;

    // Event type
    public static EventType type;

    // Event severity
    public static AlertSeverity severity;

    public void setLocation(LocationCoordinate _location) {
        EventInfo.location = _location;
    }

    public void setType(EventType _type) {
        EventInfo.type = _type;
    }

    public void setSeverity(AlertSeverity _severity) {
        EventInfo.severity = _severity;
    }

    public LocationCoordinate getLocation() {
        return EventInfo.location;
    }

    public EventType getType() {
        return EventInfo.type;
    }

    public AlertSeverity getSeverity() {
        return EventInfo.severity;
    }


}
