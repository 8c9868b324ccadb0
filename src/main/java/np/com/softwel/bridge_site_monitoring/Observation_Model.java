/*
 * Holds one construction observation row, with fields defaulting to 0, 0.0 or "", so they are
 * never null unless a setter is given null. SqliteController.getObservations returns these, and
 * Observation_List copies a subset of them into fresh instances for display.
 */
package np.com.softwel.bridge_site_monitoring;

public class Observation_Model {

    public Observation_Model(){
        super();
    }
    int observationId = 0;
    String formId = "";
    String constructionType = "";
    String observationDetail = "";
    String observationCategory = "";
    /**
     * observationDetail and the spare fields other than spareG have no accessors here, so only
     * code in this package can read or set them.
     */
    String spareD = "";
    String spareF = "";
    String spareG = "";
    String spareI = "";
    double spareJ = 0.0;
    double spareK = 0.0;
    double spareL = 0.0;

    public int getObservationId() {
        return observationId;
    }

    public void setObservationId(int observationId) {
        this.observationId = observationId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }


    public void setConstructionType(String constructionType) {
        this.constructionType = constructionType;
    }

    /**
     * There is no setter for observationCategory here, so instances built through setters keep "".
     */
    public String getObservationCategory() {
        return observationCategory;
    }

    public String getConstructionType() {
        return constructionType;
    }

    public String getSpareG(){ return spareG; }

    public void setSpareG(String spareG) { this.spareG = spareG; }


}
