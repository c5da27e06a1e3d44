/*
 * Parses atlassian-plugin.xml from the classpath root and lists its actions, workflow functions
 * and ao entities in document order, matching tags at any depth; create builds a plug-in class
 * only from components already registered in ComponentAccessor and throws if one is missing.
 */
package standin;

import com.atlassian.jira.component.ComponentAccessor;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's atlassian-plugin.xml as the stand-in host reads it, and the host's way of creating
 * the plug-in's classes: the public constructor with the most parameters, each one a component
 * registered in ComponentAccessor.
 */
public class PluginDescriptor {
    final String key;
    final String name;
    final String version;
    final Element root;

    /** A webwork action: its class and the view of each result. */
    static class Action {
        String className;
        final Map<String, String> views = new LinkedHashMap<>();
    }

    /** A workflow function: its factory (may be absent), its class and its Velocity resources. */
    static class WorkflowFunction {
        String factoryClass;
        String functionClass;
        final Map<String, String> resources = new LinkedHashMap<>();
    }

    PluginDescriptor() throws Exception {
        try (InputStream in = PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        version = text(first(root, "plugin-info"), "version");
    }

    static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    static String text(Element parent, String tag) {
        return first(parent, tag).getTextContent().trim();
    }

    static List<Element> all(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    List<String> entities() {
        List<String> entities = new ArrayList<>();
        all(root, "ao").forEach(ao -> all(ao, "entity").forEach(e -> entities.add(e.getTextContent().trim())));
        return entities;
    }

    Map<String, Action> actions() {
        Map<String, Action> actions = new LinkedHashMap<>();
        for (Element element : all(root, "action")) {
            Action action = new Action();
            action.className = element.getAttribute("name");
            all(element, "view").forEach(v -> action.views.put(v.getAttribute("name"), v.getTextContent().trim()));
            actions.put(element.getAttribute("alias"), action);
        }
        return actions;
    }

    Map<String, WorkflowFunction> workflowFunctions() {
        Map<String, WorkflowFunction> functions = new LinkedHashMap<>();
        for (Element element : all(root, "workflow-function")) {
            WorkflowFunction function = new WorkflowFunction();
            function.factoryClass = element.getAttribute("class");
            function.functionClass = text(element, "function-class");
            all(element, "resource").forEach(r -> function.resources.put(r.getAttribute("name"), r.getAttribute("location")));
            functions.put(element.getAttribute("key"), function);
        }
        return functions;
    }

    /** Creates an instance of the class with its constructor arguments from ComponentAccessor. */
    static Object create(String className) throws Exception {
        Constructor<?> constructor = Arrays.stream(Class.forName(className).getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = ComponentAccessor.getComponent(constructor.getParameterTypes()[i]);
            if (args[i] == null) {
                throw new IllegalStateException("No component " + constructor.getParameterTypes()[i].getName() + " for " + className);
            }
        }
        return constructor.newInstance(args);
    }
}
