/*
 * Plain holder of a username and password pair, set and read directly.
 */
package np.com.softwel.bridge_site_monitoring;

/**
 * The signed-in user's credentials, written to the user_detail table.
 */
public class UserDetailModel {
    String username, password;
}
