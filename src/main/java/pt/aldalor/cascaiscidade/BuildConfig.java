package pt.aldalor.cascaiscidade;

/**
 * Build settings of this app (Gradle would generate this class; Maven builds it from here).
 */
public final class BuildConfig {
    /**
     * Info themes as the back office names them: [0] the About theme, [8] the routes and [9] their
     * points.
     */
    public static final String[] THEMES_ARRAY_NOT_PARSED = {"Sobre", "Noticias", "Artigos", "Contactos", "Comer",
            "Dormir", "Visitar", "Eventos", "Route", "PontosRoteiro"};
    /**
     * Categories of the points of interest; routes are the places of category "Route".
     */
    public static final String[] POI_THEMES_ARRAY_NOT_PARSED = {"Comer", "Visitar", "Route"};
    public static final boolean HAS_ADMOB = false;
    public static final boolean HAS_NETWORKING = true;
    public static final boolean SEARCH_LISTVIEW_ACTIVE = true;

    private BuildConfig() {
    }
}
