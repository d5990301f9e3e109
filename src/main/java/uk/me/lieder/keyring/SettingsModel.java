/*
 * Lazily creates one shared SettingsModel that holds the path of the persistent settings file. The
 * first getInstance call chooses the path, and every later call returns the same object.
 */
package uk.me.lieder.keyring;

/**
   This singleton model defines and controls access to persistent
   settings.
*/
public class SettingsModel {
    public static final String defaultSettingsLocation = ".JavaKeyring";
    public static final String defaultSettingsName = "JavaKeyring.properties";

    /**
     * Stays null until the first getInstance call creates the instance.
     */
    static SettingsModel settingsModel = null;

    protected String settingsFilename;
    
    private SettingsModel(String settingsFilename) {
	this.settingsFilename = settingsFilename;
    }

    public static SettingsModel getInstance() {
	if (settingsModel == null) {
	    String fileSep = System.getProperty("file.separator");
	    // With a user.home of /home/u and a separator of "/", this gives
	    // /home/u/.JavaKeyring/JavaKeyring.properties.
	    String defaultSettingsFilename =
		System.getProperty("user.home") + fileSep +
		defaultSettingsLocation + fileSep + 
		defaultSettingsName;
	    // The JavaKeyringSettings system property wins only when it is set and non-empty;
	    // otherwise the default path under the home directory is used.
	    String overrideSettingsFilename = System.getProperty("JavaKeyringSettings");
	    if ((overrideSettingsFilename != null) &&
		!(overrideSettingsFilename.equals ("")))
	    {
		settingsModel = new SettingsModel(overrideSettingsFilename);
	    } else {
		settingsModel = new SettingsModel(defaultSettingsFilename);
	    }
	}
	return settingsModel;
    }
}
