/*
 * Holds one construction-type row; the edit screen reads only its name, filling its spinner and
 * dropping "Choose Any".
 */
package np.com.softwel.bridge_site_monitoring;

public class Construction_type_Model {

    //declaration of variables
    int typeId = 0;
    String name = "";
    String label = "";

    //constructor
    public Construction_type_Model(){
    }

    //getters

    public String getLabel(){
        return this.label;
    }

    public String getName(){
        return this.name;
    }

}
