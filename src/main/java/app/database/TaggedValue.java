package app.database;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

/**
 * Entry 0 is the start of the text, 1 and 2 hold the code, 3 to 6 the amount, and 7 the text
 * length.
 */
public class TaggedValue implements Visitable {

    public int code;
    public int amount;
    public String text;

    public TaggedValue(final List<Integer> raw) {
        int labelStart = raw.get(0).intValue();
        code = ParseHelper.multInt(1, 2, raw);
        amount = ParseHelper.multInt(3, 4, raw);
        text = ParseHelper.multChar(labelStart, raw.get(7).intValue(), raw);
    }

    @Override
    public void accept(final DeviceDatabase device) {
        device.storeModel(code, amount, text);
    }

    @Override
    public String toString() {
        return TaggedValue.class.getSimpleName() + ": " + text;
    }
}
