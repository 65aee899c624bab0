package app.database;

import java.util.ArrayList;

import galsavan.voyolibrary.GenericUser;
import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class UserMessages {

    /**
     * Message layout: 2, then the string length, then the characters.
     */
    static public ServerMessage buildStringMessage(final String value) {
        ServerMessage message = new ServerMessage();

        message.appendMessageArray(2);
        message.appendMessageArray(value.length());
        message.appendMultiple(value);

        message.addEscapeValue(144,14);

        return message;
    }

    /**
     * This method will parse a list of users into GenericUser objects, each holding a
     * display name, a user icon and an encoded value.
     * @param compressedMessage holds the offset of the first user, the number of users and the user entries
     * @return an array of GenericUser
     */
    static public GenericUser[] parseGenericUsers(final ArrayList<Integer> compressedMessage) {
        int numberOfUsers, encodedPermission, userIcon, nameLength;
        int baseAddress;
        final GenericUser[] result;
        String displayName;

        baseAddress          = compressedMessage.get(0).intValue();
        numberOfUsers        = compressedMessage.get(1).intValue();

        result = new GenericUser[Math.max(0, Math.min(numberOfUsers, compressedMessage.size()))];

        for (int i = 0; i < result.length; i++) {
            // Stops when the name length entry would fall outside the list, and the remaining
            // array slots stay null.
            if (baseAddress + 5 >= compressedMessage.size()) { break; }
            userIcon   = compressedMessage.get(baseAddress).intValue();
            encodedPermission= ParseHelper.multInt(baseAddress+1, 4, compressedMessage);
            nameLength = compressedMessage.get(baseAddress + 5).intValue();
            // This assumes the name fits in the list; a length past the end isn't checked here.
            displayName= ParseHelper.multChar(baseAddress + 6, nameLength, compressedMessage);

            // each entry: icon (1), value (4), name length (1), name
            baseAddress += nameLength + 6;

            result[i] = new GenericUser(displayName, userIcon, encodedPermission);
        }

        return result;
    }
}
