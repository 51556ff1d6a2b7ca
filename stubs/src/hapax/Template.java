package hapax;

/**
 * Stand-in for the outside template library (hapax): a loaded template.
 */
public class Template {

    private final com.samskivert.mustache.Template template;

    Template(com.samskivert.mustache.Template template) {
        this.template = template;
    }

    public String renderToString(TemplateDataDictionary dictionary) throws TemplateException {
        try {
            return template.execute(((TemplateDictionary) dictionary).values);
        } catch (RuntimeException ex) {
            throw new TemplateException(ex);
        }
    }
}
