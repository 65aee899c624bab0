package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Entry 0 is the start of the model name, 1 and 2 hold the make id, 3 to 6 the model id, and 7
 * the name length.
 */
public class TaggedValue implements Visitable {

    public int makeId;
    public int modelId;
    public String model;

    public TaggedValue(final List<Integer> raw) {
        int labelStart = raw.get(0).intValue();
        makeId = ParseHelper.multInt(1, 2, raw);
        modelId = ParseHelper.multInt(3, 4, raw);
        model = ParseHelper.multChar(labelStart, raw.get(7).intValue(), raw);
    }

    @Override
    public void accept(final DeviceDatabase database) {
        database.storeModel(makeId, modelId, model);
    }

    @Override
    public String toString() {
        return TaggedValue.class.getSimpleName() + ": " + model;
    }
}
