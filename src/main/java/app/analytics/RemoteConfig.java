package app.analytics;

import com.google.firebase.b.e;
import lib.log.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Gestionnaire de configuration distante.
 */
public class RemoteConfig {
    /** Heure de la dernière récupération des paramètres distants. */
    private static long lastFetchTime = 0;

    /**
     * Initialise les valeurs par défaut de la configuration distante.
     */
    public static void setDefaults(Map<String, Object> list) {
        Logger.debug(RemoteConfig.class, "init");
        final com.google.firebase.b.a_2 frc = com.google.firebase.b.a_2.a();
        // Builds settings with a false flag and applies them before the default map is registered.
        frc.a(new e.a_2().a(false).a());
        frc.a(list);
    }

    /**
     * Récupère la variable de configuration dont la clé est spécifiée, de type booléenne.
     * @param key Clé de la variable de configuration à récupérer.
     * @return Valeur de la variable de configuration spécifiée.
     */
    public static boolean getBoolean(String key) {
        return com.google.firebase.b.a_2.a().b(key);
    }

    /**
     * Récupère la variable de configuration dont la clé est spécifiée, de type entière.
     * @param key Clé de la variable de configuration à récupérer.
     * @return Valeur de la variable de configuration spécifiée.
     */
    public static long getLong(String key) {
        return com.google.firebase.b.a_2.a().a(key);
    }

    /**
     * Récupère les valeurs des variables de configuration depuis le serveur, puis les active.
     * <p>La récupération des valeurs distantes n'a lieu qu'une fois toutes les heures.
     */
    public static void fetchConfig() {
        final long now = System.currentTimeMillis();
        // On the first call the time is backdated to one hour minus one second before now, so the
        // hourly check below passes about one second after startup instead of immediately.
        if (lastFetchTime <= 0) lastFetchTime = now - TimeUnit.HOURS.toMillis(1) + 1000;
        // Calls less than an hour apart return without fetching; lastFetchTime is only updated
        // once a fetch is started.
        if (now - lastFetchTime < TimeUnit.HOURS.toMillis(1)) return;
        lastFetchTime = now;
        Logger.debug(RemoteConfig.class, "Start fetch");
        // Toutes les 12 heures
        com.google.firebase.b.a_2.a().a(TimeUnit.HOURS.toSeconds(12)).a(
                new com.google.android.gms.c.b_2<Void>() {
                    @Override
                    public void a(Void unused) {
                        // Runs only when the fetch succeeds; the fetched values are activated here
                        // and not before.
                        com.google.firebase.b.a_2.a().b();
                    }
                }).a(
                new com.google.android.gms.c.a_2() {
                    // Fetch failures are dropped silently; lastFetchTime has already moved, so the
                    // next attempt waits another hour.
                    @Override
                    public void a(Exception e) {
                    }
                });
    }
}
