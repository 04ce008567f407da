package pt.aldalor.cascaiscidade.main_menu

/**
 * Info themes as the back office names them (BuildConfig.THEMES_ARRAY_NOT_PARSED).
 */
const val NEWS_THEME = "Noticias"
/**
 * These must stay spelled exactly as the back office sends them.
 */
const val ARTIGOS_THEME = "Artigos"
const val CONTACTS_THEME = "Contactos"
