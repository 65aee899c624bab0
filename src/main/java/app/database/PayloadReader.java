/*
 * Parses a flat list of values: index 0 gives where entries start, indices 1 to 4 the user id,
 * index 5 the entry count, and each entry is read from four values in turn.
 */
package app.database;

import java.util.ArrayList;
import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;

public class PayloadReader {
    public int userId;
    public ArrayList<Integer> entries;

    public PayloadReader(List<Integer> content) {
        entries = new ArrayList<>();

        int count;
        // The first value holds the offset of the first entry
        int address = content.get(0);
        userId = ParseHelper.multInt(1, 4, content);
        count = content.get(5);

        for (int i = 0; i < count; i++) {
            int entry = ParseHelper.multInt(address, 4, content);
            address += 4;
            entries.add(entry);
        }
    }
}
