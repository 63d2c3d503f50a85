/*
 * Holds process-wide shared data in static fields: four Hashtables keyed by caller-chosen objects,
 * a started flag and a certificate name. Every value is reached through static getters and
 * setters, so all instances and callers see the same data. The setters swap in a whole new table,
 * so a reference fetched earlier keeps pointing at the replaced table.
 */
package es.renmedex.security.managers;

import java.util.Hashtable;

/**
 * Implementación de caché de datos en memoria.
 */
public class ThreadDatos implements Runnable {

    /**
     * Static, so every ThreadDatos instance and every caller share one table; Hashtable
     * synchronizes each single call but not a read-then-write sequence across calls.
     */
    private static Hashtable htProviders = new Hashtable();

    private static Hashtable htSessions = new Hashtable();

    private static Hashtable htPIN = new Hashtable();

    private static Hashtable htSignatureKey = new Hashtable();

    /**
     * Plain static flag with no synchronization or volatile, so a change made on one thread is not
     * guaranteed to be seen at once by another.
     */
    private static boolean iniciado = false;

    private static String nombreCertificado = null;

    public ThreadDatos() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void run() {
    }

    public static Hashtable getHtPIN() {
        return htPIN;
    }

    /**
     * Replaces the shared reference rather than copying entries; a null argument makes later
     * getHtPIN calls return null.
     */
    public static void setHtPIN(Hashtable htPIN) {
        ThreadDatos.htPIN = htPIN;
    }

    public static Hashtable getHtProviders() {
        return htProviders;
    }

    public static void setHtProviders(Hashtable htProviders) {
        ThreadDatos.htProviders = htProviders;
    }

    public static Hashtable getHtSessions() {
        return htSessions;
    }

    public static void setHtSessions(Hashtable htSessions) {
        ThreadDatos.htSessions = htSessions;
    }

    public static Hashtable getHtSignatureKey() {
        return htSignatureKey;
    }

    public static void setHtSignatureKey(Hashtable htSignatureKey) {
        ThreadDatos.htSignatureKey = htSignatureKey;
    }

    public static boolean isIniciado() {
        return iniciado;
    }

    public static void setIniciado(boolean iniciado) {
        ThreadDatos.iniciado = iniciado;
    }

    public static String getNombreCertificado() {
        return nombreCertificado;
    }

    public static void setNombreCertificado(String nombreCertificado) {
        ThreadDatos.nombreCertificado = nombreCertificado;
    }

}
