/*
 * Holds one support feature's title, description, support flag and visibility, storing a null
 * title or description as an empty string. toString shows only the title and description.
 */
package galsavan.voyolibrary;

public class DeviceSupportFeature {
    public String title;
    public String description;
    /**
     * Kept as a Boolean, so it can be null, unlike visible.
     */
    public Boolean supported;
    public boolean visible;

    public DeviceSupportFeature(String _title, String _description, Boolean _supported, boolean _visible) {
        title = (_title == null) ? "" : _title;
        description = (_description == null) ? "" : _description;
        supported = _supported;
        visible = _visible;
    }

    @SuppressWarnings("unused")
    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public String getDescription() {
        return description;
    }

    @SuppressWarnings("unused")
    public Boolean getSupported() {
        return supported;
    }

    @SuppressWarnings("unused")
    public boolean isVisible() { return visible; }

    @Override
    public String toString() {
        return ("DeviceSupportFeature -- title: " + title + ", description: " + description);
    }
}
