/*
 * Builds a Jetty server with one session-enabled servlet context at /ONTOLOGY and mounts six
 * servlets that all share the single application instance from ONTOLOGY.getInstance(). Each
 * servlet is an anonymous subclass whose getApplication override returns that shared instance, and
 * the /pdfexport one also replaces processRequest to send a PDF. main takes the port from the
 * first argument, or 8080, prints the local address and blocks in join until the server stops.
 * Tests can call start and getPort directly and pass 0 to get a free port.
 */
package at.grid.cms.tests;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementPdfExport;
import at.grid.cms.servlet.CmsAdminServlet;
import at.grid.cms.servlet.CmsElementServlet;
import at.grid.cms.servlet.CmsKeyTableServlet;
import at.grid.cms.servlet.CmsUserServlet;
import at.grid.cms.servlet.CmsVersionServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the ONTOLOGY web program: initialises the application and serves its servlets
 * under the context /ONTOLOGY in Jetty. The port is the first argument, 8080 by default.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // A first argument that is not a number makes Integer.parseInt throw before any server
        // exists, and any further arguments are ignored.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // The port is read back from the running connector, so the printed address is right even
        // when the port was 0.
        System.out.println("ONTOLOGY running at http://localhost:" + getPort(server) + "/ONTOLOGY/");
        server.join();
    }

    /**
     * Starts the server on the given port (0 takes a free one) and returns it running.
     */
    public static Server start(int port) throws Exception {
        // The variable is final so that every anonymous servlet below can capture it and hand out
        // the same instance.
        final CmsApplication app = ONTOLOGY.getInstance();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/ONTOLOGY");
        context.addServlet(new ServletHolder(new CmsElementServlet() {
            protected CmsApplication getApplication() { return app; }
        }), "/element");
        // the PDF of one element for the session's user, linked by the element's views
        context.addServlet(new ServletHolder(new CmsElementServlet() {
            protected CmsApplication getApplication() { return app; }
            // The meta_id parameter is passed as a one-element id array, so a missing parameter
            // puts null into it. The content type is set and bytes are written only after the
            // whole PDF is built, so a failed export writes nothing. Any exception is wrapped in
            // an IOException to fit the method's throws clause.
            protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    byte[] pdf = new CmsElementPdfExport(new String[] { request.getParameter("meta_id") }, app, getUser(request, response)).getByteArrayOfPdf();
                    response.setContentType("application/pdf");
                    response.getOutputStream().write(pdf);
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
        }), "/pdfexport");
        context.addServlet(new ServletHolder(new CmsUserServlet() {
            protected CmsApplication getApplication() { return app; }
        }), "/user");
        context.addServlet(new ServletHolder(new CmsAdminServlet() {
            protected CmsApplication getApplication() { return app; }
        }), "/admin");
        context.addServlet(new ServletHolder(new CmsKeyTableServlet() {
            protected CmsApplication getApplication() { return app; }
        }), "/keytable");
        context.addServlet(new ServletHolder(new CmsVersionServlet() {
            protected CmsApplication getApplication() { return app; }
        }), "/version");
        // new Server(port) creates one ServerConnector on that port, which getPort depends on.
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int getPort(Server server) {
        // Assumes the first connector is a ServerConnector, as new Server(port) makes it. After
        // start, getLocalPort gives the bound port, for example the port chosen by the system when
        // 0 was passed.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
