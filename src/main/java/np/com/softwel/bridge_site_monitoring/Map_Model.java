/*
 * Plain holder of a map point's coordinates, title and index.
 */
package np.com.softwel.bridge_site_monitoring;

public class Map_Model {

    double latitude = 0.0, longitude = 0.0;
    String title = "";
    int index = 0;
}
