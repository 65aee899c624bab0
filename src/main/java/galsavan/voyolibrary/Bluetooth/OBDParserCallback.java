/*
 * Empty-by-default hooks an OBDParser calls for each complete frame: onPacketReceived with the raw
 * frame first, then at most one parsed-result hook.
 */
package galsavan.voyolibrary.Bluetooth;

import galsavan.voyolibrary.VehicleParameter;
import galsavan.voyolibrary.VehicleParameterGroup;

public abstract class OBDParserCallback {

    // You can override this
    public void onLocalParameterReceived(OBDParser parser, VehicleParameter param) {
    }

    // You can override this
    public void onParamGroupReceived(OBDParser parser, VehicleParameterGroup paramGroup) {
    }

    public void onPacketReceived(OBDParser parser, byte[] rx_packet) {
    }

}
