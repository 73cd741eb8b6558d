package app.analytics;

import android.content.Context;

import app.application.LApplication;

/**
 * Gestionnaire analytics.
 */
public class AnalyticsManager {
    /** Instance unique de cette classe. */
    private static AnalyticsManager instance;
    /**
     * Méthode utilisée pour remplacer directement le constructeur afin de ne créer qu'une seule
     * instance de cette classe.
     * @return Instance unique de cette classe.
     */
    public static AnalyticsManager getInstance() {
        // The instance is created lazily on first call and never reset; the check is
        // unsynchronized, so two threads calling first at the same moment could each build one.
        if (instance == null) instance = new AnalyticsManager(LApplication.getContext());
        return instance;
    }

    /** Gestionnaire analytics Firebase. */
    private final com.google.firebase.a.a_2 analytics;

    /**
     * Constructeur.
     */
    protected AnalyticsManager(Context ctx) {
        analytics = com.google.firebase.a.a_2.a(ctx);
    }

    /**
     * Enregistrement d'une action de l'utilisateur : désactivé, ne fait rien.
     * @param name Nom de l'action réalisée.
     * @param attr_name Attribut de l'action réalisée.
     * @param attr_value Valeur de l'attribut spécifié.
     * @param count Nombre d'occurrence de l'action.
     */
    public void logEvent(String name, String attr_name, String attr_value, int count) {
    }

    /**
     * Enregistre la valeur d'une propriété.
     * @param key Nom de la propriété à enregistrer.
     * @param value Valeur de la propriété enregistrée.
     */
    public void setUserProperty(String key, String value) {
        // The null check guards the call to a property setter; key and value are passed through
        // unchanged.
        if (analytics != null) analytics.a(key, value);
    }
}
