/*
 * Caches ResourceBundle objects for the "textos" properties in a ConcurrentHashMap keyed by locale
 * string, so each language is loaded only once. getBundle uses the JVM default locale, and
 * loadBundle does the same for a given language code. Failures pass through rethrow unchanged,
 * which lets checked exceptions leave methods that declare none.
 */
package es.renmedex.security.messages;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public final class Messages {

    /**
     * Keyed by the Locale.toString form, such as "es_ES". Two threads that miss at the same time
     * may both load, and the later put stays.
     */
    private static Map bundles = new ConcurrentHashMap();

    private static ResourceBundle loadBundle(final String lang) {
        try {
            ResourceBundle result = (ResourceBundle) bundles.get(lang);
            if (result == null) {
                result = ResourceBundle.getBundle("es/renmedex/security/resources/properties/textos",
                        new Locale(lang));
                // ResourceBundle.getBundle throws MissingResourceException rather than returning
                // null, so a missing bundle arrives through the catch.
                if (result != null) {
                    bundles.put(lang, result);
                } else {
                    throw new Exception("No se encuentran los textos del el idioma : " + lang);
                }
            }
            return result;
        } catch (final Exception e) {
            throw rethrow(e);
        }
    }

    public static ResourceBundle getBundle() {
        try {
            final Locale locale = Locale.getDefault();
            final String lang = locale.toString();
            ResourceBundle result = (ResourceBundle) bundles.get(lang);
            if (result == null) {
                result = ResourceBundle.getBundle("es/renmedex/security/resources/properties/textos", new Locale(lang));
                if (result != null) {
                    bundles.put(lang, result);
                } else {
                    throw new Exception("No se encuentran los textos del el idioma : " + lang);
                }
            }
            return result;
        } catch (final Exception e) {
            throw rethrow(e);
        }
    }

    // Relanza la excepcion original sin envolverla
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original Throwable, checked or not, is
        // thrown as it is. The RuntimeException return type is never produced and only lets
        // callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
