package hapax;

import com.samskivert.mustache.Mustache;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside template library (hapax): loads prefix + name + ".xtm" from the class
 * path and hands on to jmustache; {{>name}} includes another template of the same folder.
 */
public class TemplateResourceLoader implements TemplateLoader {

    private final String prefix;
    private final Mustache.Compiler compiler;

    private TemplateResourceLoader(String prefix) {
        this.prefix = prefix;
        this.compiler = Mustache.compiler().escapeHTML(false).defaultValue("").withLoader(this::open);
    }

    public static TemplateLoader create(String prefix) {
        return new TemplateResourceLoader(prefix);
    }

    @Override
    public Template getTemplate(String name) throws TemplateException {
        try (Reader reader = open(name)) {
            return new Template(compiler.compile(reader));
        } catch (Exception ex) {
            throw new TemplateException(ex);
        }
    }

    private Reader open(String name) throws Exception {
        InputStream in = getClass().getClassLoader().getResourceAsStream(prefix + name + ".xtm");
        if (in == null) {
            throw new IllegalArgumentException("no template " + prefix + name);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
