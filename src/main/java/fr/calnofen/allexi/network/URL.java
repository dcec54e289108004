package fr.calnofen.allexi.network;

/**
 * Chemins des requêtes, ajoutés aux bases de Network.ServerInfo (apiUrl, hubUrl). The plain
 * constants come after the builder's own "/"; the suffix constants start with "/" because they are
 * appended straight after an id (e.g. BOOKING + "/" + id + BOOKING_DELETE). URL_GROUPEMENT is a
 * host suffix put after the group id. The stand-in server (stubs/java/standin) answers the same
 * paths.
 */
public enum URL {
    // Compte (api)
    LOGIN("login"),
    RESET_PASSWORD("password/reset"),
    AUTH("signup"),
    RESEND_SMS("signup/sms"),
    CONFIRM_SMS("signup/confirm"),
    DELETE_ACCOUNT("account/delete"),
    TOKEN_FCM("device/token"),
    PUBLIC_IP("ip"),
    // Configuration (api)
    SPECIFICS("specifics"),
    LEGAL_NOTICES("legal"),
    URL_GROUPEMENT(".groupement.example"),
    CONF_APP_NATIONALE("/config"),
    // Favoris, adresses de facturation, points d'intérêt (api)
    FAVORITES("favorites"),
    ADDRESSES("addresses"),
    POI("poi"),
    // Courses (api)
    BOOKING("bookings"),
    BOOKING_CB("bookings-cb"),
    BOOKING_DELETE("/cancel"),
    BOOKING_READ("trips"),
    RATING("/rating"),
    // Paiement par carte dans l'application (api)
    CARDS("cards"),
    CARD("card"),
    AKOSCB_PREFERRED("/preferred"),
    AKOSCB_CONFIRM("/confirm"),
    AKOSCB_USER("payment-users"),
    BROWSER_INFO("/browser-info"),
    AKOSCB_UPDATE("/update"),
    AKOSCB_BOOKING("/bookings"),
    AKOSCB_RECEIPT_DOC("/receipt"),
    // Hub (Bearer + Domain-Id)
    AVAILABLE("companies/available"),
    GIS("gis"),
    NEARBY_SEARCH("/nearbysearch"),
    RADAR("radar"),
    ESTIMATE_PRICE("price/estimate"),
    // Jeton : BuildConfig.AUTH_HOST_NAME + "/" + BuildConfig.ROYAUME + "/" + TOKEN
    TOKEN("protocol/openid-connect/token");

    private final String endpoint;

    URL(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
