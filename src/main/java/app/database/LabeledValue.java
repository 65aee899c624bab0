package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Entry 0 is the start of the label, entries 1 and 2 hold the code, and entry 3 holds the label
 * length.
 */
public class LabeledValue implements Visitable {

    public int code;
    public String label;

    public LabeledValue(final List<Integer> raw) {
        int labelStart = raw.get(0).intValue();
        code = ParseHelper.multInt(1, 2, raw);
        label = ParseHelper.multChar(labelStart, raw.get(3).intValue(), raw);
    }

    @Override
    public void accept(final DeviceDatabase device) {
        device.storeMake(code, label);
    }

    @Override
    public String toString() {
        return LabeledValue.class.getSimpleName() + ": " + label;
    }
}
