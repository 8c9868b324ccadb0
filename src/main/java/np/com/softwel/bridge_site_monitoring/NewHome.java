package np.com.softwel.bridge_site_monitoring;

/**
 * The home screen under the name most screens start; everything it does is Home's.
 */
public class NewHome extends Home {
}
