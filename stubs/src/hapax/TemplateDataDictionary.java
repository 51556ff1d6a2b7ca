package hapax;

/**
 * Stand-in for the outside template library (hapax): the values and sections a template shows.
 */
public interface TemplateDataDictionary {

    /** A null value renders empty; nothing is escaped. */
    void setVariable(String name, String value);

    /** Adds one child dictionary; the section repeats once per child. */
    TemplateDataDictionary addSection(String name);

    /** Shows the section (or the include wrapped in it) once. */
    void showSection(String name);
}
