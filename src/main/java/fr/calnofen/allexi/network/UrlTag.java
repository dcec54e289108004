package fr.calnofen.allexi.network;

/**
 * Étiquettes des requêtes (setTag). Network.TCRequest names its Firebase trace after toString(),
 * which is the constant's name.
 */
public enum UrlTag {
    ABSORB_REG_MANGO_PAY_CARD,
    AKOSCB_CHANGE_DEFAULT_CARD,
    AKOSCB_CONFIRM_CARD,
    AKOSCB_GET_RECEIPT,
    AKOSCB_REG_CREDIT_CARD,
    AKOSCB_REMOVE_CARD,
    AKOSCB_UPDATE,
    AKOSCB_USER,
    AUTH,
    AVAILABLE,
    BOOKING,
    BOOKING_DELETE,
    BOOKING_READ,
    DIRECTIONS,
    ESTIMATE_PRICE,
    FAVORITES,
    LOGIN,
    NEARBY_SEARCH,
    RADAR,
    RATING,
    RESEND_SMS,
    RESET_PASSWORD,
    SPECIFICS,
    CONFIRM_SMS,
    DELETE_ACCOUNT,
    TOKEN_FCM,
    PUBLIC_IP,
    LEGAL_NOTICES,
    ADDRESSES,
    POI,
    TOKEN,
    PRE_AUTH
}
