package np.com.softwel.bridge_site_monitoring;

/**
 * Fields default to 0, "" or 0.0, so getters return null only after a setter receives null.
 */
public class Observation_Model {

    public Observation_Model(){
        super();
    }
    int observationId = 0;
    String formId = "";
    String constructionType = "";
    String observationDetail = "";
    String remarks = "";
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

    public void setObservationId(int spareA) {
        this.observationId = spareA;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String spareB) {
        this.formId = spareB;
    }


    public void setConstructionType(String spareC) {
        this.constructionType = spareC;
    }

    /**
     * There is no setter for remarks here, so instances built through setters keep "".
     */
    public String getRemarks() {
        return remarks;
    }

    public String getConstructionType() {
        return constructionType;
    }

    public String getSpareG(){ return spareG; }

    public void setSpareG(String spareG) { this.spareG = spareG; }


}
