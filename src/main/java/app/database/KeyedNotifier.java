package app.database;

import java.util.ArrayList;

import galsavan.voyolibrary.Enumerations.VoyoError;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;
import galsavan.voyolibrary.VoyoNotifier;

/**
 * Notifier identified by a string key; values holds the server's reply.
 */
public class KeyedNotifier extends VoyoNotifier<KeyedNotifier, VoyoError> {

    public String key;
    public String[] values;

    /**
     * The constructor for KeyedNotifier. loads the provided key value into the member variable
     * and sets the values array to an empty array.
     * @param key the key this notifier is identified by.
     */
    public KeyedNotifier(final String key) {
        this.key = key;
        this.values = new String[0];
    }

    /**
     * Builds a message to be sent to the server. This message will contain the string key value
     * from this item.
     * @return a server message
     */
    public ServerMessage toMessage() {
        ServerMessage message = new ServerMessage();

        message.appendMessageArray(2);
        message.appendMessageArray(this.key.length());
        message.appendMultiple(this.key);

        message.addEscapeValue(144,12);

        return message;
    }

    /**
     * Parses the values from the list of integers that is passed to it, and fills the member
     * string array identified by this class with those values.
     * @param values the result of a response from the server.
     */
    public void parseValues(final ArrayList<Integer> values) {
        // The first entry is read but not used; index 1 holds the count. A list shorter than 2
        // throws an exception.
        values.get(0).intValue(); // the first entry is read but not used
        int numberOfValues = values.get(1).intValue();
        int lengthOfThisValue;
        int currentAddress = 2;

        this.values = new String[Math.max(0, Math.min(numberOfValues, values.size()))];

        // Each value is a length entry followed by that many characters. Unfilled slots stay null
        // when the data runs short.
        for (int i = 0; i < this.values.length; i++) {
            if (currentAddress >= values.size()) { break; }
            lengthOfThisValue = values.get(currentAddress).intValue();

            this.values[i] = ParseHelper.multChar(currentAddress + 1, lengthOfThisValue, values);
            currentAddress += lengthOfThisValue + 1;
        }
    }

    /**
     * Two notifiers are equal when the other object is a KeyedNotifier with an equal key.
     *
     * @param obj the object that will be checked against this instance
     * @return a boolean result of a comparison between this and the object.
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality uses the key alone. hashCode isn't overridden, so putting these in hash-based
        // collections won't match equal keys.
        if (!(obj instanceof KeyedNotifier)) { return false; }

        final KeyedNotifier comparison = (KeyedNotifier) obj;
        if ( !this.key.equals(comparison.key)) { return false; }

        return true;
    }
}
