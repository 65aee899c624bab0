/*
 * Models one recall record parsed from a server JSON reply and merges parsed records into the
 * device's recall controls. parseRecalls checks the wrapper and its "recalls" object, then builds
 * one NHTSARecall per entry in "Results" and passes each to mergeNhtsaRecall. The constructor
 * reads each field, turning a missing or null key into an empty string. It takes the checked flag
 * from isVoyoRecallChecked for the campaign number, which getID also returns.
 */
package galsavan.voyolibrary;

import org.json.JSONArray;
import org.json.JSONObject;

import galsavan.voyolibrary.Helpers.MyLog;

public class NHTSARecall {
    public static final String LOG_TAG = "NHTSARecall";

    public String manufacturer;
    public String receivedDate;
    public String component;
    public String summary;
    public String consequenceText;
    public String consequence;
    public String remedy;
    public String campaignNumber;
    public String vehicleIdentifier;
    /**
     * Local checked state, seeded from the recall controls and changed through setChecked.
     */
    public boolean checked = false;
    public VoyoDevice device;

    /**
     * Returns how many recalls were merged; returns 0 when any wrapper check fails.
     */
    public static int parseRecalls(JSONObject jsonObject, VoyoDevice device,
                                   String vehicleIdentifier) {
        int result = 0;
        MyLog.v(LOG_TAG, "NHTSARecall jsonPackage: " + jsonObject.toString());
        try {
            // Four checks must pass before any recall is built: a positive "success", a non-null
            // "recalls", a Message equal to the exact text below, and a Results array whose length
            // equals Count. For example, Count 2 with three results merges nothing.
            boolean wrapperIsSuccess = !jsonObject.isNull("success")
                                       && jsonObject.getInt("success") > 0;
            boolean wrapperHasRecalls = !jsonObject.isNull("recalls");
            if (wrapperIsSuccess && wrapperHasRecalls) {
                JSONObject recallWrapper = jsonObject.getJSONObject("recalls");
                int listSize = recallWrapper.getInt("Count");
                boolean hasMessageForSuccess = !recallWrapper.isNull("Message");
                boolean messageIsSuccess = hasMessageForSuccess &&
                                           recallWrapper.getString("Message").equals("Results returned successfully");
                boolean hasResults = !recallWrapper.isNull("Results");
                boolean resultsCorrectSize = hasResults &&
                                             recallWrapper.getJSONArray("Results").length() == listSize;
                MyLog.v(LOG_TAG, "listSize is " + listSize);
                MyLog.v(LOG_TAG, "hasMessageForSuccess is " + hasMessageForSuccess);
                MyLog.v(LOG_TAG, "messageIsSuccess is " + messageIsSuccess);
                MyLog.v(LOG_TAG, "hasResults is " + hasResults);
                MyLog.v(LOG_TAG, "resultsCorrectSize is " + resultsCorrectSize);
                if (messageIsSuccess && resultsCorrectSize) {
                    MyLog.v(LOG_TAG, "formatting nhtsa recall objects");
                    JSONArray resultsJson = recallWrapper.getJSONArray("Results");
                    for (int i = 0; i < resultsJson.length(); i++) {
                        NHTSARecall recall = new NHTSARecall(resultsJson.getJSONObject(i),
                                                             device, vehicleIdentifier);
                        // Recalls are merged one at a time, so an exception partway leaves earlier
                        // recalls merged and returns the number merged so far.
                        device.getRecallControls().mergeNhtsaRecall(recall, false);
                        result++;
                    }
                } else {
                    MyLog.v(LOG_TAG, "not formatting nhtsa recall objects");
                }
            } else {
                MyLog.v(LOG_TAG, "return 0 since wrapperIsSuccess is " + wrapperIsSuccess
                              + " and wrapperHasRecalls is " + wrapperHasRecalls);
            }
        } catch (Exception exception) {
            MyLog.e(LOG_TAG,
                        "exception thrown for formatNHTSARecalls: " + exception.toString());
        }
        return result;
    }

    public NHTSARecall(JSONObject result, VoyoDevice device, String vehicleIdentifier) {
        // Fields are read in order; if a call throws, the exception is swallowed, fields not yet
        // reached stay null and checked stays false.
        try {
            MyLog.v(LOG_TAG, "NHTSA init json: " + result.toString());
            manufacturer = result.isNull("Manufacturer") ? "" : result.getString("Manufacturer");
            // Keeps only the first run of digits from the date string, as extractDigits describes.
            receivedDate = result.isNull("ReportReceivedDate") ? "" : extractDigits(
                               result.getString("ReportReceivedDate"));
            component = result.isNull("Component") ? "" : result.getString("Component");
            summary = result.isNull("Summary") ? "" : result.getString("Summary");
            consequenceText = result.isNull("Conequence") ? "" : result.getString("Conequence");
            consequence = result.isNull("Consequence") ? "" : result.getString("Consequence");
            remedy = result.isNull("Remedy") ? "" : result.getString("Remedy");
            campaignNumber = result.isNull("NHTSACampaignNumber") ? "" : result.getString(
                                 "NHTSACampaignNumber");
            this.device = device;
            this.vehicleIdentifier = vehicleIdentifier;
            checked = device.getRecallControls().isVoyoRecallChecked(campaignNumber);
        } catch (Exception exception) {
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public String getID() {
        return campaignNumber;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public String getVehicleIdentifier() {
        return vehicleIdentifier;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return manufacturer + " - %s\n\n" + component + "\n\n" + summary + "\n\n" + consequenceText
               + consequence + "\n\n" + remedy;
    }

    public final boolean isDigit(char character) {
        return character >= '0' && character <= '9';
    }

    /**
     * Finds the first run of digits; for example, "/Date(1234)/" yields "1234". With no digits at
     * all, it returns "".
     */
    public final String extractDigits(String value) {
        int begin = -1;
        int end = -1;
        int index = 0;
        // The loop stops as soon as both ends are known; for "ab12c", begin becomes 2 at index 2
        // and end becomes 4 at index 4, giving "12".
        for (index = 0; index < value.length() && (begin < 0 || end < 0); ++index) {
            if (begin < 0 && isDigit(value.charAt(index))) {
                begin = index;
            } else if (begin >= 0 && !isDigit(value.charAt(index))) {
                end = index;
            }
        }
        // When the digits run to the end of the string, end takes the loop's final index, the
        // length, so "x12" gives "12".
        if (begin >= 0 && end < 0) {
            end = index;
        }
        // When no digit is found, the empty range 0..0 yields an empty string.
        if (begin < 0) {
            begin = 0;
            end = 0;
        }
        return value.substring(begin, end);
    }
}
