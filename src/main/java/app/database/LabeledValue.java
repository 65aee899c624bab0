package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Entry 0 is the start of the make name, entries 1 and 2 hold the make id, and entry 3 holds the
 * name length.
 */
public class LabeledValue implements Visitable {

    public int makeId;
    public String make;

    public LabeledValue(final List<Integer> raw) {
        int labelStart = raw.get(0).intValue();
        makeId = ParseHelper.multInt(1, 2, raw);
        make = ParseHelper.multChar(labelStart, raw.get(3).intValue(), raw);
    }

    @Override
    public void accept(final DeviceDatabase database) {
        database.storeMake(makeId, make);
    }

    @Override
    public String toString() {
        return LabeledValue.class.getSimpleName() + ": " + make;
    }
}
