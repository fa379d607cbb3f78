package at.grid.cms.tests;

import at.grid.cms.CmsApplication;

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
     * returns a singleton instance of the application object.
     *
     * @return
     */
    public static ONTOLOGY getInstance() {
        if (app == null) {
            app = new ONTOLOGY();
        }
        return app;
    }

}
