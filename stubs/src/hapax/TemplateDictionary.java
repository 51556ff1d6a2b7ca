package hapax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside template library (hapax): a dictionary kept as the nested maps and
 * lists that jmustache renders; lookups in a section fall back to its parents.
 */
public class TemplateDictionary implements TemplateDataDictionary {

    final Map<String, Object> values = new HashMap<String, Object>();

    public static TemplateDictionary create() {
        return new TemplateDictionary();
    }

    @Override
    public void setVariable(String name, String value) {
        values.put(name, value);
    }

    @Override
    public TemplateDataDictionary addSection(String name) {
        TemplateDictionary child = new TemplateDictionary();
        section(name).add(child.values);
        return child;
    }

    @Override
    public void showSection(String name) {
        List<Object> children = section(name);
        if (children.isEmpty()) {
            children.add(new HashMap<String, Object>());
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> section(String name) {
        Object children = values.get(name);
        if (children == null) {
            children = new ArrayList<Object>();
            values.put(name, children);
        }
        return (List<Object>) children;
    }
}
