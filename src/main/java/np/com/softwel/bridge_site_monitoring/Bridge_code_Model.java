/*
 * Holds one bridge's code, name and coordinates; strings default to empty and coordinates to 0.0,
 * fields are set directly and read through getters.
 */
package np.com.softwel.bridge_site_monitoring;

public class Bridge_code_Model {
    String bridgeCode = "";
    String bridgeName = "";
    double latitude = 0.0;
    double longitude = 0.0;
    int index;

    public String getBridgeCode() {
        return bridgeCode;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
