/*
 * Loads templates from the classpath, stripping a leading slash from each location.
 */
package standin;

import java.io.Writer;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** The stand-in host's Velocity engine: the plug-in's views from the classpath. */
public class Views {
    private final VelocityEngine engine;

    Views() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    void render(String location, VelocityContext context, Writer out) {
        Template template = engine.getTemplate(location.replaceFirst("^/", ""), "UTF-8");
        template.merge(context, out);
    }
}
