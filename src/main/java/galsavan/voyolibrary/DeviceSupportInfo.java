package galsavan.voyolibrary;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import galsavan.voyolibrary.Helpers.MyLog;

/**
 * Data object for the JSON returned by a query to the getSupportedFeatures server function.
 * Provides cleaner and simpler access to the same data.
 */
@SuppressWarnings("WeakerAccess")
public class DeviceSupportInfo {
	public final static String TAG = "DeviceSupportInfo";

	public final static String[] categoryNames = {
			"Lookout Alerts", "Diagnostics", "Standard Features", "VOYO Advanced Features", "Parameters"
	};

	/**
	 * Each entry is "spec%title" or "spec%description%title". The spec is either a literal title
	 * or space-separated "jsonName flag" pairs. A trailing "1" marks the entry as always
	 * supported, and then the first segment is the title.
	 */
	public final static String[] alertPairs = {
			"Engine On Alert%1", "tires 1%Low Tire Pressure", "doors 1%Door Opened Without App Connected", //alerts
			"abs 1%Anti-Lock Brake Activation", "traction 1%Traction Control Activation", "stability 1%Stability Control Activation", //alerts
			"steering 1%Swerve Event", "brake 1%Hard Braking Event", "speed 1%Speeding Event", //driving behavior notifications
			"keyposition 1%Vehicle Power Left On", "doors 1%Door Left Open", "headlight 1%Headlights Left On", "trunkstate 1%Trunk Left Open",
				"hood 1%Hood Left Open", "interiorlight 1%Interior Light Left Open", "driverbelt 1%Driver Belt Unbuckled", //convenience notifications
			"passengerbelt 1 passengeroccupant 1%Passenger Belt Unbuckled", //occupants
			"driverbelt 1 passengerbelt 1 passengeroccupant 1 0%Rear Belts Unbuckled",
			"iselectric 0 failsafe 1%FailSAFE Battery Alert", //FailSAFE
	};

	/**
	 * Same "%" format as alertPairs, but three parts are used, so getDisplayName returns the
	 * middle segment as the description.
	 */
	public final static String[] diagnosticFeatures = {
			"Standard Diagnostics%See diagnostic codes with detailed descriptions.%1",
			"diagnostics 1%A professional-level scan that checks all your car's computers.%ScanPro - Advanced Diagnostics",
			"AutoCodes%Diagnostic detailed description, service procedure, importance, and fix difficulty supported by AutoCodes%1"
	};

	public final static String[] standardFeatures = {
			"Dashboard%Create and track a network of vehicles from a single screen.%1",
			"Driving Log%Display routes and track mileage, fuel and CO2 roduced on a per-trip basis.%1",
			"Vehicle Location%Show vehicle location with a directional icon.%1",
			"lock 1 unlock 1%Use VOYO to control your door locks.%Door Lock/Unlock",
			"trunk 1%Use VOYO to unlatch your trunk.%Trunk Unlock",
			"Security%AES-256 encryption used for all communication.%1",
			"Privacy%User has full control of privacy settings and can delete individual trips and alerts.%1",
			"Cloud Connectivity%VOYO uses Bluetooth 4.0 Low Energy to connect and link to the Galsavan CLoud.%1",
			"Social Media/Data Sharing%Send events and updates to social media accounts or by SMS, email, etc.%1"
	};

	public final static String[] advancedFeatures = {
			"lock 1 unlock 1%Hands-free lock/unlock of doors based on proximity of an authorized phone.%Auto-Key",
			"trunk 1%Automatically pop the trunk the next time you approach the vehicle.%Auto-Trunk"
	};

	public final static String[] parameterPairs = {
			"odometer 1%Odometer",
			"tires 1%Tire Pressure",
			"oillife 1%Oil Life",
			"fuellevel 1%Fuel Level"
	};

	/**
	 * Holds the category headers and features in display order, together with a title to index map.
	 */
	public ArrayList<DeviceSupportFeature> features = new ArrayList<>(); //order of insertion is important
	/**
	 * Titles are keys here, so a later entry with the same title overwrites the earlier index.
	 * "Door Opened Without App Connected" and "Door Left Open" stay distinct only because their
	 * titles differ.
	 */
	public HashMap<String, Integer> featureIndices = new HashMap<>();

	public String json;

	@Nullable
	public static DeviceSupportInfo fromJson(JSONObject json) {
		//return success == 0 or parse error as null; an empty DSI would be unexpected and potentially dangerous here
		try {
			if (json != null && !json.isNull("success"))
				if (json.getInt("success") > 0)
					return new DeviceSupportInfo(json);
		} catch (Exception ignored) {
		}
		return null;
	}

	public DeviceSupportInfo(JSONObject dsiJson) {
		// The raw JSON text is kept as the toString result, or "null" when no input is given. A
		// null input leaves the lists empty.
		MyLog.v(TAG, "dsiJson: " + (json = (dsiJson != null) ? dsiJson.toString() : "null"));
		if (dsiJson == null) return;

		//instantiate members
		featureIndices = new HashMap<>(getEntryCount());
		features = new ArrayList<>(getEntryCount());

		//add features, updating indices as you go
		addFeature(new DeviceSupportFeature(categoryNames[0], null, null, true));
		for (int i = 0; i < alertPairs.length; i++) addPair(alertPairs, i, dsiJson, false);
		addFeature(new DeviceSupportFeature(categoryNames[1], null, null, true));
		for (int i = 0; i < diagnosticFeatures.length; i++) addPair(diagnosticFeatures, i, dsiJson, false);
		addFeature(new DeviceSupportFeature(categoryNames[2], null, null, true));
		for (int i = 0; i < standardFeatures.length; i++) addPair(standardFeatures, i, dsiJson, true);
		addFeature(new DeviceSupportFeature(categoryNames[3], null, null, true));
		for (int i = 0; i < advancedFeatures.length; i++) addPair(advancedFeatures, i, dsiJson, true);
		//the parameters header is hidden again if none of the parameters is visible
		final DeviceSupportFeature dsf = new DeviceSupportFeature(categoryNames[4], null, null, true);
		addFeature(dsf);
		int visibleParameters = 0;
		for (int i = 0; i < parameterPairs.length; i++) {
			if (addPair(parameterPairs, i, dsiJson, false)) visibleParameters++;
		}
		if (visibleParameters == 0) {
			MyLog.v(TAG, "unfortunately, the feature header has to go :(");
			//hide the header and drop it from the map; it stays in the list so the parameters' indices hold
			dsf.visible = false;
			featureIndices.remove(dsf.getTitle());
		}
	}

	public ArrayList<DeviceSupportFeature> getFeatures() { //filters out non-visible features
		ArrayList<DeviceSupportFeature> result = new ArrayList<>();
		for (int i = 0; i < features.size(); i++) {
			if (features.get(i).isVisible())
				result.add(features.get(i));
		}
		return result;
	}

	/**
	 * Returns null for an unknown title, because a null index unboxed into features.get throws and
	 * lands in the catch. Headers return null because their supported value is null.
	 */
	public Boolean isSupported(String featureName) {
		try {
			MyLog.v(TAG, "featureName is " + ((featureName != null) ? featureName : "null"));
			Integer index = featureIndices.get(featureName);
			MyLog.v(TAG, "featureName index is " + ((index != null) ? index : "null"));
			DeviceSupportFeature feature = features.get(index);
			MyLog.v(TAG, "feature is " + ((feature != null) ? feature.toString() : "null"));
			Boolean featureSupported = feature.getSupported();
			MyLog.v(TAG, "featureSupported is " + ((featureSupported != null) ? featureSupported : "null"));
			return featureSupported;
		} catch (Exception e) {
			MyLog.e(TAG, "exception when searching for supported value: " + e.toString());
			return null;
		}
	}

	public void logMap() {
		int idx = 0;
		for (String key : featureIndices.keySet()) {
			MyLog.v(TAG, "@idx " + idx++ + ", feature title is " + ((key != null) ? key : "null"));
		}
	}

	@Override
	public String toString() {
		return json;
	}

	//@return number of entries expected in the JSON object; used to start the list off with the most entries possible
	public final int getEntryCount() {
		return categoryNames.length + alertPairs.length + diagnosticFeatures.length + standardFeatures.length +
				advancedFeatures.length + parameterPairs.length;
	}

	//inserts feature into both data structures simultaneously
	public final void addFeature(DeviceSupportFeature dsf) {
		features.add(dsf);
		final int featureIndex = features.size() - 1; //should be last
		final String title = dsf.getTitle();
		featureIndices.put(title, featureIndex);
		MyLog.v(TAG, "insertAndUpdate inserting feature " + dsf.toString() + " into features list at index " + featureIndex);
		MyLog.v(TAG, "insertAndUpdate inserting title " + ((title != null) ? title : "null") + " into indices map");
	}

	/**
	 * @return true if it was added as a visible feature
	 */
	public final boolean addPair(String[] featureTags, int index, JSONObject dsiJson, boolean addRegardless) {
		final String featureTag = featureTags[index];
		//pair should not be added if it gets a false, unless we're forced to add it
		if (endsWithFlag(featureTag)) {
			addFeature(new DeviceSupportFeature(getSpecSegment(featureTag, true), getDisplayName(featureTag), true, true));
			return true;
		}

		//either add it if json has the information, or just hide it
		boolean added = false;
		try {
			boolean isSupported = true;
			String[] jsonNameFlagPair = getSpecSegment(featureTag, true).split(" "); //a single instance should still work fine
			// The loop steps by two over "name flag" pairs. A "0" token has no flag after it,
			// which is why it is handled before the flag is parsed.
			for (int i = 0; i < jsonNameFlagPair.length; i += 2) { //treat differently if a zero in json spec
				final String jsonName = jsonNameFlagPair[i];
				MyLog.v(TAG, "jsonName is " + jsonName);
				if (jsonName.equals("0")) {
					//a zero marks the feature as unsupported, but it is still shown if the flags before it matched
					addRegardless = isSupported;
					isSupported = false;
					continue;
				}
				final int jsonFlag = Integer.parseInt(jsonNameFlagPair[i + 1]);
				// A missing key counts as a mismatch, and a single mismatch keeps isSupported
				// false for the rest of the loop.
				isSupported = isSupported && (!dsiJson.isNull(jsonName) && dsiJson.getInt(jsonName) == jsonFlag);
			}

			final String properName = getSpecSegment(featureTag, false);
			MyLog.v(TAG, "featureTag is " + featureTag);
			MyLog.v(TAG, "properName is " + properName);
			MyLog.v(TAG, "isSupported is " + isSupported);
			MyLog.v(TAG, "addRegardless is " + addRegardless);
			if (isSupported || addRegardless) {
				MyLog.v(TAG, "adding a pair");
				final DeviceSupportFeature feature = new DeviceSupportFeature(properName, getDisplayName(featureTag), isSupported, true);
				added = true;
				addFeature(feature);
			} else {
				MyLog.v(TAG, "not adding a pair");
				addFeature(new DeviceSupportFeature(properName, getDisplayName(featureTag), false, false));
			}
		} catch (Exception e) {
			MyLog.e(TAG, "error in addAPair: " + e.toString());
		}
		return added;
	}

	public final boolean endsWithFlag(String fullJsonName) {
		String[] splitName = fullJsonName.split("%");
		final String lastSplit = splitName[splitName.length - 1];
		return lastSplit.equals("1");
	}

	public final String getSpecSegment(String fullJsonName, boolean getFullName) {
		String[] splitName = fullJsonName.split("%");
		if (getFullName) {
			return splitName[0];
		} else {
			return splitName[splitName.length - 1];
		}
	}

	@Nullable
	public final String getDisplayName(String fullJsonName) {
		String[] splitName = fullJsonName.split("%");
		// With two parts, such as alertPairs, the description is null.
		return (splitName.length == 3) ? splitName[1] : null; //only three-part specs carry a description
	}
}
