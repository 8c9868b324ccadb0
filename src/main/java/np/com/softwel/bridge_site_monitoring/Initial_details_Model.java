/*
 * Carries one initial_details row. Its fields are package-visible and set directly, while getters
 * cover only the id, code, date, form id and name.
 */
package np.com.softwel.bridge_site_monitoring;

/**
 * One row of initial_details, one field per column.
 */
public class Initial_details_Model {
    int iniId;
    String bridgeCode, date, observerName, designation, formId, bridgeName, email, imei;

    public int getIniId() {
        return iniId;
    }

    public String getBridgeCode() {
        return bridgeCode;
    }

    public String getDate() {
        return date;
    }

    public String getFormId() {
        return formId;
    }

    public String getBridgeName() {
        return bridgeName;
    }
}
