/*
 * Contract for objects that decode a message given as integers.
 */
package galsavan.voyolibrary.Helpers;

import java.util.ArrayList;
import java.util.IllegalFormatException;

public interface AutoParsing {
    public void parseMessage(ArrayList<Integer> message) throws IllegalFormatException;
}
