/*
 * Holds an event id and name, defaulting to 0 and empty, with a getter for the name only.
 */
package np.com.softwel.bridge_site_monitoring;

public class EventsSpinnerModel {

    //declaration of variables
    int eventId = 0;
    String eventName = "";


    //constructor
    public EventsSpinnerModel(){
    }


    //getters
    public String getEventName(){
        return this.eventName;
    }



}
