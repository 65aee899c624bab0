/*
 * Checks the equality and hashing of value objects and the type predicates of every UserSetting.
 * VehicleParameter equals by parameter id alone, DiagnosticInfo by code number with source, and
 * AlertInfo by alert id.
 */
package galsavan.voyolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import galsavan.voyolibrary.Enumerations.UserSetting;
import galsavan.voyolibrary.Enumerations.VehicleParamID;

/** Equality and type checks of data objects that no job puts in a hash set or asks about every setting. */
@RunWith(RobolectricTestRunner.class)
public class ValueObjectsTest {
    /**
     * Builds a diagnostic code with only number and source set, so equality can rest on those two
     * fields.
     */
    static DiagnosticInfo code(int number, int source) {
        DiagnosticInfo d = new DiagnosticInfo();
        d.dtcNumber = number;
        d.source = source;
        return d;
    }

    static AlertInfo alert(int id) {
        AlertInfo a = new AlertInfo();
        a.setAlertId(id);
        return a;
    }

    @Test
    public void objectsEqualByIdShareAHashAndAreFoundByAnother() {
        VehicleParameter speed = new VehicleParameter(VehicleParamID.VEHICLE_SPEED, 50f);
        // Values 50 and 60 differ, yet the set keeps one entry because the parameter id matches.
        assertEquals(1, new HashSet<>(List.of(speed, new VehicleParameter(VehicleParamID.VEHICLE_SPEED, 60f))).size());
        // The one-argument constructor builds a lookup key that finds the entry stored with a
        // value.
        assertEquals("km", Map.of(speed, "km").get(new VehicleParameter(VehicleParamID.VEHICLE_SPEED)));
        assertEquals(1, new HashSet<>(List.of(code(769, 1), code(769, 1))).size());
        assertEquals(1, new HashSet<>(List.of(alert(7), alert(7))).size());
        List<AlertInfo> alerts = new ArrayList<>(List.of(alert(7), alert(8)));
        // `List.remove` uses `equals`, so a new alert with id 7 removes the stored one and leaves
        // alert 8 first.
        assertTrue(alerts.remove(alert(7)));
        assertEquals(8, alerts.get(0).getId());
    }

    @Test
    public void everySettingAnswersItsTypeChecks() {
        for (UserSetting setting : UserSetting.values()) {
            int kinds = (setting.isBoolean() ? 1 : 0) + (setting.isInteger() ? 1 : 0) + (setting.isString() ? 1 : 0);
            // A setting with a data type must answer true to exactly one of the three checks; one
            // without a type must answer true to none.
            assertEquals(setting.toString(), setting.getDataType() == null ? 0 : 1, kinds);
        }
    }
}
