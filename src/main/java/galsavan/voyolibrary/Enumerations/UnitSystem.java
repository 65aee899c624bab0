package galsavan.voyolibrary.Enumerations;

/**
 * Enumeration of available unit systems, to specify the system's defaults for values of each unit
 * of measure type when required.
 *
 */
public enum UnitSystem {
    Imperial(0), Metric(1);

    public int code;

    UnitSystem(int _code)
    {
        this.code = _code;
    }

    /**
     * Only 1 maps to Metric; every other value, 0 included, gives Imperial.
     */
    public static UnitSystem fromInt(int i) {
        return ((i == 1) ? UnitSystem.Metric : UnitSystem.Imperial);
    }

    /**
     * Flips between the two systems, so calling it twice returns the original system.
     */
    public UnitSystem getOpposite() {
        return (code == 1 ? UnitSystem.Imperial : UnitSystem.Metric);
    }

    public int toInt(){
        return code;
    }

    public boolean isMetric() {
        return (code == 1);
    }

}
