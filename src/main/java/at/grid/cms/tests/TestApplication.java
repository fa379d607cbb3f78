package at.grid.cms.tests;

import at.grid.cms.CmsApplication;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * TestApplication serves as the main application object and contains all
 * properties to run the tests.
 *
 */
public class TestApplication extends CmsApplication {

    public static String version = "0.3 (24.11.2010)";

    @Override
    protected String getPropertiesLocation() {
        return "test.properties";
    }

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * prints a value from the German test resource bundle.
     *
     * @param args
     */
    public static void main(String[] args) {
        ResourceBundle rb = ResourceBundle.getBundle("at.grid.cms.tests.bundle", Locale.GERMAN);
        System.out.println(rb.getString("element.person"));
    }
}
