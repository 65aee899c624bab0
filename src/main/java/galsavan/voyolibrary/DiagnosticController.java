/*
 * Holds one vehicle controller from a diagnostic scan with its diagnostic trouble codes, built
 * either from a server JSON object or from explicit values with codes added later through addDtc.
 * Controllers sort by code count, largest first, and two controllers are equal when their code
 * lists match element by element in order, whatever their address, name or bus.
 */
package galsavan.voyolibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galsavan.voyolibrary.Helpers.MyLog;

public class DiagnosticController implements Comparable<DiagnosticController> {

    public int address;
    public int requestId;
    public String name;
    public String response;
    public String bus;
    public boolean show;

    public ArrayList<DiagnosticInfo> dtcList = new ArrayList<>();

    public DiagnosticController(JSONObject json) {

        // A missing or mistyped key stops parsing at that field: later fields keep their defaults,
        // and dtcList stays the empty initial list, or holds the codes read so far unsorted if the
        // failure happens inside the dtc array.
        try {
            address = json.getInt("address");
            requestId = json.getInt("request_id");
            name = json.getString("name");
            this.response = json.getString("response");
            this.bus = json.getString("bus");
            this.show = json.getBoolean("show");
            MyLog.v("DiagnosticController", "New Diagnostic Controller " + name + " created at address: " + address + " by request ID: " + requestId + " w/ response: " + response);

            JSONArray dtcArray = json.getJSONArray("dtcs");

            int dtcLength = dtcArray.length();
            dtcList = new ArrayList<>(dtcLength);
            for (int i=0; i < dtcLength; i++)
                dtcList.add(new DiagnosticInfo(dtcArray.getJSONObject(i)));
            // Sorting uses DiagnosticInfo's own ordering; codes added later by addDtc are not
            // re-sorted.
            Collections.sort(dtcList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DiagnosticController(int address, int requestId, String name, String response, String bus, boolean show) {
        this.address = address;
        this.requestId = requestId;
        this.name = name;
        this.response = response;
        this.bus = bus;
        this.show = show;
        this.dtcList = new ArrayList<>(0);
    }

    public void addDtc(DiagnosticInfo diagnosticInfo) {
        dtcList.add(diagnosticInfo);
    }

    @Override
    public int compareTo(@NonNull DiagnosticController other) {
        // Descending by count: a controller with 3 codes against one with 1 returns -1, so
        // Collections.sort places it first, and equal counts keep their order because that sort is
        // stable.
        if (this.getNumberOfDTCs() < other.getNumberOfDTCs()) return 1;
        else if (this.getNumberOfDTCs() > other.getNumberOfDTCs()) return -1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiagnosticController)) return false;
        DiagnosticController other = (DiagnosticController) o;
        if (this.dtcList.size() != other.dtcList.size()) return false;
        for(int i = 0; i < dtcList.size(); i++) {
            if (!this.dtcList.get(i).equals(other.dtcList.get(i))) return false;
        }
        return true;
    }

    //region Getters
    public int getAddress() {
        return address;
    }

    public int getRequest_id() {
        return requestId;
    }

    public String getName() {
        return name;
    }

    public String getResponse() {
        return response;
    }

    public String getBus() {
        return bus;
    }

    public boolean isShow() {
        return show;
    }

    public ArrayList<DiagnosticInfo> getDtcList() {
        return dtcList;
    }

    public int getNumberOfDTCs() {
        return (dtcList != null) ? dtcList.size() : 0;
    }
    //endregion

    public void clearDTCs() {
        // After clearing, the controller sorts as having zero codes.
        dtcList.clear();
    }

}
