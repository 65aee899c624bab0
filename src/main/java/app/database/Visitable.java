/*
 * Lets parsed records save themselves into a DeviceDatabase.
 */
package app.database;

public interface Visitable {

    void accept(final DeviceDatabase database);

}
