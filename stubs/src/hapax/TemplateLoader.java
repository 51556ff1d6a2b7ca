package hapax;

/**
 * Stand-in for the outside template library (hapax): finds templates by name.
 */
public interface TemplateLoader {

    Template getTemplate(String name) throws TemplateException;
}
