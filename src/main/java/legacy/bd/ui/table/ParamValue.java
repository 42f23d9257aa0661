package legacy.bd.ui.table;

import java.util.Arrays;
import java.util.Objects;

/**
 * One named parameter: its value (Double, Integer, Boolean or String), a display label, an
 * optional group label, a selected flag (true unless set otherwise), and optionally the allowed
 * options or a numeric interval. A value outside the options or the interval is not taken.
 */
public class ParamValue {
    private final String name;
    private final String displayName;
    private final String group;
    private Object value;
    private boolean selected = true;
    private Object[] options;
    private double min = Double.NEGATIVE_INFINITY;
    private double max = Double.POSITIVE_INFINITY;

    public ParamValue(String name, String displayName, Object value, String group) {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.group = group;
    }

    /** The key, used for lookup and in saved settings. */
    public String getName() {
        return name;
    }

    String getDisplayName() {
        return displayName;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    /** Ignored when the value is not one of the options or is a number outside the interval. */
    public void setValue(Object value) {
        if (options != null && !Arrays.asList(options).contains(value)) return;
        if (value instanceof Number && !(((Number) value).doubleValue() >= min && ((Number) value).doubleValue() <= max)) return;
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setInterval(double min, double max) {
        this.min = min;
        this.max = max;
    }

    void setOptions(Object[] options) {
        this.options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParamValue)) return false;
        ParamValue other = (ParamValue) o;
        return name.equals(other.name) && Objects.equals(value, other.value) && selected == other.selected;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, selected);
    }
}
