/*
 * Holds one construction observation as package-visible fields, which the edit screen fills by
 * assigning them directly. Strings start empty and numbers start at 0. Getters read back every
 * field except bridgeCode and surveyDate, which are only written.
 */
package np.com.softwel.bridge_site_monitoring;

public class Construction_Observation_Model {

    //declaration of variables
    int recordNumber = 0;
    String formCode = "";
    String observationCategory = "";
    String constructionType = "";
    String location = "";
    String notes = "";
    String qualityRating = "";
    String bridgeCode = "";
    String surveyDate = "";
    /**
     * Latitude, longitude and elevation in decimal form; the edit screen parses them from text
     * fields before storing them here.
     */
    double latitude = 0,longitude = 0, elevation = 0;


    //constructor
    public Construction_Observation_Model(){
           }


    //getters
    public int getRecordNumber(){
        return this.recordNumber;
    }


    public String getConstructionType(){
        return this.constructionType;
    }

    public double getElevation() {
        return elevation;
    }

    public String getFormCode()  {
        return formCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }


    public double getLongitude() {
        return longitude;
    }

    public String getObservationCategory() {
        return observationCategory;
    }

    public String getNotes() {
        return notes;
    }

    public String getQualityRating() {
        return qualityRating;
    }

}
