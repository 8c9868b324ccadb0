/*
 * Pairs a district name with its abbreviation; the no-argument constructor leaves both null, while
 * the two-argument one sets them.
 */
package np.com.softwel.bridge_site_monitoring;

public class DistrictAbbrModel {
    String name, abbreviation;

    public DistrictAbbrModel(){

    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getName() {
        return name;
    }

    public DistrictAbbrModel(String name, String abbreviation){
        this.name = name;
        this.abbreviation = abbreviation;
    }
}
