/*
 * Holds one diagnostic trouble code record, filled from a server JSON object, from explicit
 * constructor arguments, or by parseRaw decoding a raw integer list through ParseHelper. equals
 * and hashCode treat two records with the same code number and source as the same code. compareTo
 * sorts active codes first, then pending, then history, and within a group puts the most recently
 * first-reported code first. Report times are stored in seconds and turned into Date objects only
 * when asked for.
 */
package galsavan.voyolibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import galsavan.voyolibrary.Enumerations.AlertSeverity;
import galsavan.voyolibrary.Helpers.MyLog;
import galsavan.voyolibrary.Server.ParseHelper;

/**********************************************
    Information about a diagnostic trouble code
**********************************************/
public class DiagnosticInfo implements Comparable<DiagnosticInfo>
{

    public static final String TAG = DiagnosticInfo.class.getSimpleName();

    public int recordId;
    public int obdSerial;
    public int busId;
    public int source;
    public int dtcNumber;
    public int symptom;
    /**
     * Seconds, not milliseconds: getStartTime and getEndTime multiply by 1000.
     */
    public long firstReported;
    public long lastReported;
    public boolean active;
    public AlertSeverity severity;
    public String dtcName;
    public String shortDescription;
    public String longDescription;
    public boolean light;
    public String response;
    public boolean pending;
    public boolean history;

    public DiagnosticInfo() {

    }

    /**
     * Reads the keys in order. The first missing or unconvertible key throws JSONException, which
     * is only printed, so the fields from that key on keep their defaults (0, false, null) and the
     * object is still returned. obdSerial, busId and source are not read here and stay 0.
     */
    public DiagnosticInfo( JSONObject json )
    {
        try
        {


            recordId = json.getInt( "id" );
            firstReported = json.getLong( "first_reported" );
            lastReported = json.getLong( "last_reported" );
            dtcNumber = json.getInt("raw_code");
            symptom = json.getInt("symptom");
            response = json.getString("response");
            active = json.getBoolean("active");
            pending = json.getBoolean("pending");
            history = json.getBoolean("history");
            light = json.getBoolean("light");
            dtcName = json.getString("name");
            shortDescription = json.getString("short");
            longDescription = json.getString("long");
            severity = AlertSeverity.convertInt(json.getInt("severity"));

            MyLog.v(TAG, "DTC " + dtcName + " aka " + dtcNumber + " created at " + firstReported);
        }
        catch ( JSONException e )
        {
            e.printStackTrace();

        }
    }
    public DiagnosticInfo (int id, long first_reported, long last_reported, int obd_serial, int bus_id, String response,
                           boolean active, boolean pending, boolean history, boolean light,
                           String name, String shortDescription, String longDescription, int severity)
    {
        this.recordId = id;
        this.firstReported = first_reported;
        this.lastReported = last_reported;
        this.active = active;
        this.severity = AlertSeverity.convertInt(severity);
        this.dtcName = name;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;

        this.light = light;
        this.response = response;
        this.pending = pending;
        this.history = history;
    }

    @Override
    public String toString()
    {
        return "DiagnosticInfo {" +
                "id=" + recordId +
                ", start_time=" + getStartTime() +
                ", name=" + dtcName +
                ", active=" + active +
                '}';
    }

    /**
     * Decodes a fixed header: element 0 is start, then obdSerial (1-4), recordId (5-8), busId (9),
     * source (10-13), dtcNumber (14-15), symptom (16), firstReported (17-24), lastReported
     * (25-32), active (33), severity (34) and the three text lengths at 35, 36 and 37-38. The list
     * must therefore hold these 39 elements plus the text.
     */
    public void parseRaw( ArrayList<Integer> bytes )
    {
        int start = bytes.get( 0 );

        int i = 1;
        this.obdSerial = ParseHelper.multInt( i, 4, bytes );
        i += 4;

        this.recordId = ParseHelper.multInt( i, 4, bytes );
        i += 4;

        this.busId = bytes.get( i );
        i += 1;

        this.source = ParseHelper.multInt( i, 4, bytes );
        i += 4;

        this.dtcNumber = ParseHelper.multInt( i, 2, bytes );
        i += 2;

        this.symptom = bytes.get( i );
        i += 1;

        this.firstReported = ParseHelper.multLong( i, 8, bytes );
        i += 8;

        this.lastReported = ParseHelper.multLong( i, 8, bytes );
        i += 8;

        // Only exactly 1 means active; 0 or any other value gives false.
        this.active = (bytes.get(i) == 1);
        i += 1;

        this.severity = AlertSeverity.convertInt( bytes.get( i ) );
        i += 1;

        int nameSize = bytes.get( i );
        i++;

        int shortDescriptionSize = bytes.get( i );
        i++;

        int longDescriptionSize = ParseHelper.multInt( i, 2, bytes );
        i += 2;

        // The texts are placed from start rather than from i: the name begins at start, the short
        // text right after it and the long text after both. With start 39, nameSize 5 and
        // shortDescriptionSize 20 they begin at 39, 44 and 64.
        this.dtcName = ParseHelper.multChar( start, nameSize, bytes );
        this.shortDescription = ParseHelper.multChar( start + nameSize, shortDescriptionSize, bytes );
        this.longDescription = ParseHelper.multChar( start + nameSize + shortDescriptionSize, longDescriptionSize, bytes );

    }

    /**
     * Two codes are equal when their code number and source match; the record id, times and status
     * flags are ignored. hashCode is built from the same two fields.
     */
    @Override
    public boolean equals( Object other )
    {
        // instanceof is false for null, so a null argument gives false instead of throwing.
        if ( !(other instanceof DiagnosticInfo) ){
            return false;
        }
        DiagnosticInfo otherDiagnostic = (DiagnosticInfo)other;
        return (otherDiagnostic.getDtc_number() == dtcNumber &&
                otherDiagnostic.getSource() == source);
    }

    @Override
    public int hashCode()
    {
        // Uses only dtcNumber and source, matching equals; dtcNumber 5 with source 2 hashes to 31
        // × 5 + 2 = 157.
        return 31 * dtcNumber + source;
    }

    @Override
    public int compareTo( @NonNull DiagnosticInfo o )
    {
        // A negative result puts this record first. Active beats inactive. If that doesn't decide,
        // a pending record beats one that is neither active nor pending, and a history record
        // beats one with none of the three flags.
        if (active && !o.isActive()){
            return -1;
        }
        else if (!active && o.isActive()){
            return 1;
        }
        else if (pending && !o.isActive() && !o.isPending()){
            return -1;
        }
        else if (!pending && !o.isActive() && o.isPending()){
            return 1;
        }
        else if (history && !o.isActive() && !o.isPending() && !o.isHistory()){
            return -1;
        }
        else if (!history && !o.isActive() && !o.isPending() && o.isHistory()){
            return 1;
        }
        else if (o.getStartTimeAsLong() < firstReported){
            return -1;
        }
        else if (o.getStartTimeAsLong() == firstReported){
            return 0;
        }
        return 1;
    }

    public int getId() {
        return recordId;
    }

    public int getObd_serial() {
        return obdSerial;
    }

    public int getBus_id() {
        return busId;
    }

    public int getSource() {
        return source;
    }

    public int getDtc_number() {
        return dtcNumber;
    }

    public int getSymptom() {
        return symptom;
    }

    public boolean isActive() {
        return active;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public String getDtc_name() {
        return dtcName;
    }

    public String getShort_description() {
        return shortDescription;
    }

    public String getLong_description() {
        return longDescription;
    }

    public boolean isLight() {
        return light;
    }

    public String getResponse() {
        return response;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isHistory() {
        return history;
    }

    @NonNull
    public Date getStartTime() { return new Date(this.firstReported*1000); }

    public long getStartTimeAsLong() { return this.firstReported; }

    @NonNull
    public Date getEndTime() { return new Date(this.lastReported*1000); }

    public long getLastReported() {
        return this.lastReported;
    }
}
