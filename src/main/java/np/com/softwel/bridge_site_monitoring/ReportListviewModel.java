/*
 * Holds a single text label, exposed through a getter and setter.
 */
package np.com.softwel.bridge_site_monitoring;

public class ReportListviewModel {
    String label;


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
