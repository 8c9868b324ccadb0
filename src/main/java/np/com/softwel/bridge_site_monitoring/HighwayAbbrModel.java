/*
 * Empty class with no fields or methods.
 */
package np.com.softwel.bridge_site_monitoring;

public class HighwayAbbrModel {
}
