/*
 * Holds one group of vehicle parameters as a list, tagged with its group ID, the time the reading
 * was taken, the local time it arrived and whether it was buffered. Callers build it from a list
 * of parameters, may prune it with retainSupported, and then look up parameters or values by
 * parameter ID. The methods that walk the list synchronize on the group itself, so pruning,
 * lookups and toString do not interleave.
 */
package galsavan.voyolibrary;

import app.database.PermissionStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import galsavan.voyolibrary.Enumerations.VehicleParamGroupID;
import galsavan.voyolibrary.Enumerations.VehicleParamID;

public class VehicleParameterGroup extends ArrayList<VehicleParameter> {

    public final VehicleParamGroupID groupId;

    /**
     * Stamped from the device clock when the group is constructed, separately from timeTaken.
     */
    public final Date timeReceived; //local
    /**
     * May be null; getTimeTakenString then returns null and toString prints "null".
     */
    public final GregorianCalendar timeTaken;

    public final boolean buffered;

    public VehicleParameterGroup(VehicleParamGroupID id, GregorianCalendar timeTakenIn,
                                 List<VehicleParameter> params, boolean buffered) {
        // Copies the given parameters into this list; a null list throws from the ArrayList
        // constructor.
        super(params);

        timeReceived = new Date();

        groupId = id;
        timeTaken = timeTakenIn;
        this.buffered = buffered;
    }

    /**
     * Drops each parameter whose ID the PermissionStore singleton does not report, removing
     * through the iterator so the walk stays valid.
     */
    public synchronized void retainSupported() {
        Iterator<VehicleParameter> iter = iterator();
        PermissionStore permStore = PermissionStore.getInstance();

        while (iter.hasNext()) {
            if (!permStore.hasParam(iter.next().getID())) {
                iter.remove();
            }
        }
    }

    public boolean isBuffered() {
        return buffered;
    }

    public synchronized VehicleParameter getParameter(VehicleParamID paramID) {
        // Finds the entry with indexOf against a probe VehicleParameter built from the ID, so the
        // match rests on VehicleParameter.equals; an absent ID gives null.
        int index = indexOf(new VehicleParameter(paramID));
        return index >= 0 ? get(index) : null;
    }

    public synchronized Comparable getValue(VehicleParamID ID) {
        VehicleParameter param = getParameter(ID);
        return param == null ? null : param.getValue();
    }

    public VehicleParamGroupID getID() {
        return groupId;
    }

    public String getName() {
        return groupId.toString();
    }

    public Date getTimeReceived() { return timeReceived; }

    public GregorianCalendar getTimeTaken() { return timeTaken; }

    public String getTimeTakenString() {
        if (timeTaken == null) {
            return null;
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Setting the calendar makes the output use timeTaken's own time zone rather than the
        // default one.
        timeFormat.setCalendar(timeTaken);

        return timeFormat.format(timeTaken.getTime());
    }

    @Override
    public String toString() {
        // Output looks like NAME {p1, p2, Time_Taken=...}, with each parameter followed by a comma
        // and a space.
        StringBuilder builder = new StringBuilder(getName() + " {");
        synchronized (this) {
            for (VehicleParameter param : this) {
                builder.append(param);
                builder.append(", ");
            }
        }
        builder.append("Time_Taken=");
        builder.append(getTimeTakenString());
        builder.append("}");
        return builder.toString();
    }
}
