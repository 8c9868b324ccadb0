package np.com.softwel.bridge_site_monitoring;

public final class BuildConfig {
}
