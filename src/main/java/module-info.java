/**
 * Exports only the API package, keeping impl internal, and registers KProvider as a
 * java.security.Provider service.
 */
module app.keve.ktlsh {
    exports app.cyraren.ktlsh;

    uses java.security.Provider;
    provides java.security.Provider with app.cyraren.ktlsh.spi.KProvider;
}
