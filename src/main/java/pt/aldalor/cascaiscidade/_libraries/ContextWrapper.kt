/*
 * Builds a context whose resources use the chosen locale.
 */
package pt.aldalor.cascaiscidade._libraries

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Context whose configuration uses the app's chosen language, for attachBaseContext.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {
    companion object {
        @JvmStatic
        fun wrap(context: Context, locale: Locale): Context {
            // Changes the default locale for the whole JVM, so formatting elsewhere follows the
            // same language.
            Locale.setDefault(locale)
            // Works on a copy, so the base context's own configuration is left unchanged.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
