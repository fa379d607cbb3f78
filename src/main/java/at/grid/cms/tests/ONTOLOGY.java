package at.grid.cms.tests;

import at.grid.cms.CmsApplication;

import java.sql.SQLException;

/**
 * <code>ONTOLOGY</code> is a singleton application class.
 *
 */
public class ONTOLOGY extends CmsApplication {

    // the instance
    private static ONTOLOGY app;

    @Override
    public String getVersion() {
        return "1.0.0 (alpha.5) (13.06.2011)";
    }

    @Override
    protected String getPropertiesLocation() {
        return "/at/grid/cms/tests/test.properties";
    }

    /**
     * returns a singleton instance of the application object, initialised from its properties.
     *
     * @return
     */
    public static synchronized ONTOLOGY getInstance() {
        if (app == null) {
            ONTOLOGY a = new ONTOLOGY();
            try {
                a.initialise(a.createProperties());
            } catch (SQLException ex) {
                throw new IllegalStateException("Cannot initialise application: " + ex.getMessage(), ex);
            }
            app = a;
        }
        return app;
    }

}
