/*
 * Holds one emergency contact and converts it to and from server messages. The list constructor
 * decodes a received record of integer elements. The build methods encode create, delete and
 * update requests, each ending in a 0x90 escape with its own request code. Delete and update need
 * a nonzero id.
 */
package galsavan.voyolibrary;

import java.util.List;

import galsavan.voyolibrary.Server.ParseHelper;
import galsavan.voyolibrary.Server.ServerMessage;

public class EmergencyContact {
    public int id;
    public String firstName, lastName, email, phoneNumber;

    /**
     * Leaves id at 0, so the delete and update builders return null until id is assigned.
     */
    public EmergencyContact(String _firstName, String _lastName, String _phoneNumber, String _email)
    {
        this.firstName = _firstName;
        this.lastName = _lastName;
        this.phoneNumber = _phoneNumber;
        this.email = _email;
    }

    public EmergencyContact(int _id, String _firstName, String _lastName, String _phoneNumber, String _email)
    {
        this.id = _id;
        this.firstName = _firstName;
        this.lastName = _lastName;
        this.phoneNumber = _phoneNumber;
        this.email = _email;
    }

    public EmergencyContact(List<Integer> message)
    {
        // The first element holds the offset at which the string data starts
        int index = message.get(0);

        this.id = ParseHelper.multInt(1,4,message);

        // Elements 5 to 8 hold the four string lengths in wire order: first name, last name,
        // email, phone. This differs from the constructor parameter order, which puts phone before
        // email.
        int firstNameLen = message.get(5);
        int lastNameLen = message.get(6);
        int emailLen = message.get(7);
        int phoneNumberLen = message.get(8);

        // Each string starts where the previous one ended. With a start offset of 9 and a
        // first-name length of 3, the last name is read from element 12.
        this.firstName = ParseHelper.multChar(index,firstNameLen,message);
        index += firstNameLen;

        this.lastName = ParseHelper.multChar(index,lastNameLen,message);
        index += lastNameLen;

        this.email = ParseHelper.multChar(index,emailLen,message);
        index += emailLen;

        this.phoneNumber = ParseHelper.multChar(index,phoneNumberLen,message);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public void setFirstName(String _firstName) {
        this.firstName = _firstName;
    }

    public void setLastName(String _lastName) {
        this.lastName = _lastName;
    }

    public void setPhoneNumber(String _phoneNumber) {
        this.phoneNumber = _phoneNumber;
    }

    public void setEmail(String _email) {
        this.email = _email;
    }

    public ServerMessage buildCreateMessage()
    {
        ServerMessage msg = new ServerMessage();

        msg.appendMessageArray(5);

        // Only the four lengths and characters are sent, never the id. Every field must be
        // non-null, or length() throws NullPointerException.
        msg.appendMessageArray(firstName.length());
        msg.appendMessageArray(lastName.length());

        msg.appendMessageArray(email.length());
        msg.appendMessageArray(phoneNumber.length());

        msg.appendMultiple(firstName);
        msg.appendMultiple(lastName);
        msg.appendMultiple(email);
        msg.appendMultiple(phoneNumber);

        msg.addEscapeValue(0x90, 0x19);
        return msg;
    }

    public ServerMessage buildDeleteMessage()
    {
        // An id of 0 means no server id is known, so no request is built and the caller gets null.
        if (id == 0) return null;

        ServerMessage msg = new ServerMessage();

        msg.appendMultiple(msg.longToFourIntegers(id));

        msg.addEscapeValue(0x90,0x1A);
        return msg;
    }

    public ServerMessage buildUpdateMessage()
    {
        if (id == 0) return null;

        ServerMessage msg = new ServerMessage();

        msg.appendMessageArray(7);

        // Only email and phone follow the id. First and last name are not sent, so name edits are
        // not carried by this message.
        msg.appendMultiple(msg.longToFourIntegers(id));

        msg.appendMessageArray(email.length());
        msg.appendMessageArray(phoneNumber.length());

        msg.appendMultiple(email);
        msg.appendMultiple(phoneNumber);

        msg.addEscapeValue(0x90, 0x1B);
        return msg;
    }

    @Override
    public String toString() {
        return "EmergencyContact {" + "id=" + id +
                ", first/last=" + firstName + "/" + lastName +
                ", phone=" + phoneNumber +
                ", email=" + email + "}";
    }
}
