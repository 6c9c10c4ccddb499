package app.utils.example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * A small JAX-RS resource for the example server: one text answer and one dom4j document.
 */
@Path("/hello")
public class HelloResource {

    /**
     * @return a greeting as plain text
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String text() {
        // ServerTest and SecurityTest expect exactly this text.
        return "hello";
    }

    /**
     * @return a greeting as a dom4j document, written as XML
     */
    @GET
    @Path("/xml")
    @Produces(MediaType.APPLICATION_XML)
    public Document xml() {
        // Written as <hello>world</hello>, which ServerTest looks for in the body.
        Document document = DocumentHelper.createDocument();
        document.addElement("hello").addText("world");
        return document;
    }
}
