/*
 * Holds one event record built only through the setters below and passed whole to the database
 * insert. The data layer reads the package-visible fields directly.
 */
package np.com.softwel.bridge_site_monitoring;

/**
 * One row of event_recording. district, roadLink and riverName have no setter and stay null.
 */
public class EventsRecordingModel {
    String district, roadLink, bridgeCode, riverName;
    double latitude, longitude;
    /**
     * msgPriority is filled by setEvSelectedRadio, and date and formId are kept exactly as given.
     * A field whose setter is never called stays null, or 0 for the coordinates.
     */
    String events, remarks, observations, msgPriority, formId, date;

    public void setRecBridgeCode(String bridgeCode) {
        this.bridgeCode = bridgeCode;
    }

    public void setEvLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setEvLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setEventName(String events) {
        this.events = events;
    }

    public void setEvRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setEvObservations(String observations) {
        this.observations = observations;
    }

    public void setEvSelectedRadio(String msgPriority) {
        this.msgPriority = msgPriority;
    }

    public void setEventFormId(String formId) {
        this.formId = formId;
    }

    public void setEvDate(String date) {
        this.date = date;
    }
}
