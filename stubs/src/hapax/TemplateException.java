package hapax;

/**
 * Stand-in for the outside template library (hapax): a template that cannot be loaded or rendered.
 */
public class TemplateException extends Exception {

    public TemplateException(Throwable cause) {
        super(cause);
    }
}
