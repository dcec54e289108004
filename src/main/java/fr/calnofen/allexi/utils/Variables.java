/*
 * Holds process-wide constants and mutable static state for the app: string keys and values,
 * numeric delays and ids, and static fields that any class can read or overwrite. Other classes
 * read the finals and assign the non-final statics, so every assignment is seen by every later
 * reader in the process. Nested static classes group related names, and each one is initialized on
 * first use, separately from Variables. Apart from field initializers, the only logic is the two
 * isValid checks, which test a Spe.Value's id against fixed id lists.
 */
package fr.calnofen.allexi.utils;

import android.location.Location;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import fr.calnofen.allexi.main.AccountActivity;
import fr.calnofen.allexi.main.BaseActivity;
import fr.calnofen.allexi.model.AddressModel;
import fr.calnofen.allexi.model.AkoscbUser;
import fr.calnofen.allexi.model.Document;
import fr.calnofen.allexi.model.Spe;
import fr.calnofen.allexi.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so this state lasts as long as the process and starts again from the
 * initializers shown whenever the process restarts. Fields without an initializer start as null,
 * false or 0.
 */
public class Variables {

    public static final int APP_LEVEL_DEV = 0;
    public static final int APP_LEVEL_TEST = 1;
    public static final int APP_LEVEL_PROD = 2;
    /**
     * This is a compile-time constant, so javac copies its value into every class that reads it,
     * and changing the level means recompiling those classes too. It is set to 2, the prod level.
     */
    public static final int APP_LEVEL = APP_LEVEL_PROD;
    /**
     * Null until some code assigns it, so readers have to cope with null before then.
     */
    public static BaseActivity BASE_ACTIVITY;

    /**
     * Declaration order fixes ordinal() and compareTo, giving PENDING < RUNNING < FINISHED.
     * Reordering the constants changes any comparison or stored ordinal based on them.
     */
    public enum CoroutineStatus {
        PENDING,
        RUNNING,
        FINISHED
    }

    public static boolean FAB_POSITION_CLICKED = false;
    public static boolean GONE_ACTIVATE_LOCATION = false;


    public static String LAST_ADDRESS;
    /**
     * There is no initializer, so this is null until assigned, unlike ADDRESSES, which starts as
     * an empty list.
     */
    public static HashMap<String, Object> LAST_DATA;

    /**
     * These flags start false at each process start, whatever value they held before.
     */
    public static boolean IS_LOGGED_IN = false;
    public static boolean IS_APP_RUNNING = false;
    public static boolean IS_COMMAND_FRAGMENT = false;
    /**
     * Marks the absence of a payment choice. Every id in SPE.ID.PAYMENT is positive, so -1 cannot
     * clash with a real one.
     */
    public static final int PAYMENT_NULL = -1;

    public static final String LOGOS_PATH = "netcabLogos";

    public static String LAST_TAG;
    public static Location LOCATION;
    /**
     * Taken as plain numbers, DELAY_CHECK_TRIPS at 300000 is 20 times DELAY_RADAR and 50 times
     * DELAY_CHECK_TRIPS_NO_PUSH.
     */
    public static final int DELAY_RADAR = 15000;
    public static final int DELAY_CARD = 2000;
    public static final int DELAY_CHECK_TRIPS = 300000;
    public static final int DELAY_CHECK_TRIPS_NO_PUSH = 6000;
    public static final int DELAY_CHECK_VALID_CB = 2000;
    public static final int DELAY_TIMEOUT_CARD = 10000;
    public static final float DEFAULT_MAP_ZOOM = 14f;
    public static final float DURATION_ANIM_RADAR = 30000f;

    /**
     * Only the string values act as keys. A field can be renamed freely, but changing a value
     * stops code from matching anything stored or sent under the old one.
     */
    public static final String START_FIRST_OPEN = "start_first_open";
    public static final String START_IGNORE_TUTO = "start_ignore_tuto";
    public static final String START_CGU_ACCEPTED = "start_cgu_accepted";
    public static final String START_PRIVACY_POLICY_ACCEPTED = "start_privacy_policy_accepted";

    public static final String ACCESS_LOCATION = "access_location";
    public static final String APP_STATE = "app_state";
    public static final String NOTIFICATIONS_ENABLED = "notifications";
    public static final String LAST_TRIP = "last_trip";
    public static final String LEGAL_NOT = "legal_not";
    public static final String ADDRESS = "address";
    /**
     * Holds the same text as NOTIFICATION_CHANNEL.CURRENT_TRIP_CHANNEL_ID. They are separate
     * constants, so editing one leaves the other unchanged.
     */
    public static final String CURR_TRIP = "current_trip";
    public static final String RATE_TRIP = "rateTrip";
    public static final String GET_CONTACTS = "get_contacts";
    public static final String CALENDAR = "calendar_publish";
    public static final String LAT = "latitude";
    public static final String LNG = "longitude";
    public static final String THEME = "theme";
    public static final String PASS_MAX = "pax_max";
    public static final String PASS_OBL = "pax_obl";
    public static final String CGV_INFO = "cgv_info";
    public static final String CGV_ACC = "cgv_acc";
    public static final String CGV_URL = "cgv_url";
    public static final String COMPANY_TIMEZONE = "company_timezone";
    public static final String HIDE_TAXI_NUMBER = "hide_taxi_number";
    public static final String PASS_MAX_BLOCK = "block_pax";
    public static final String PASS_MAX_MESS = "message_pax";
    public static final String CB_MIN = "cb_min";
    public static final String PAYMENT_METHOD = "paiement_method";
    /**
     * These are non-final, so they stay null until assigned at run time, unlike the constant keys
     * around them.
     */
    public static String ALIAS_URL;
    public static String ALIAS_PSPID;
    public static String ALIAS_SECRET;
    public static final String TRIP_ADVISOR_KEY= "tripadvisor_key";
    public static final String DISPLAY_INFO_MSG= "display_info_msg";
    public static final String GIE_NAME= "gie_name";
    public static final String GIE_ADDRESS = "gie_address";
    public static final String GIE_PHONE = "gie_phone";
    public static final String GIE_DESCRIPTION = "gie_description";
    public static final String GIE_START_ORDER_TIME = "heureservicedebut";
    public static final String GIE_NIGHT_PRICE_START = "night_price_start";
    public static final String GIE_END_ORDER_TIME = "heureservicefin";
    public static final String GIE_NIGHT_PRICE_END = "night_price_end";
    public static final String MANUAL_TERMINATED_TRIP = "man_term_trip";
    public static final String ESTIMATED_PRICE = "estimated_price";
    public static final String ESTIMATED_PRICE_RATE = "estimated_price_rate";
    public static final String REGID = "regId";


    /**
     * Groups the AKOSCB names: keys in its own body and in nested classes, plus the shared USER
     * and CURRENT_CARD state, both null at start.
     */
    public static class AKOSCB {
        public static final String AKOSCB_USER = "akoscb_user";
        public static AkoscbUser USER;
        /**
         * The three Document fields are built when DOCUMENTS is first touched, not when Variables
         * loads. After that, every reader shares the same instances.
         */
        public static class DOCUMENTS{
            public static class TYPE{
                /**
                 * Each value here equals its field name.
                 */
                public static final String BUSY = "BUSY";
                public static final String REFUSED = "REFUSED";
                public static final String ACCEPTED = "ACCEPTED";
            }
            public static Document cniRecto = new Document(AccountActivity.DocumentType.CNI_RECTO);
            public static Document cniVerso = new Document(AccountActivity.DocumentType.CNI_VERSO);
            public static Document passeport = new Document(AccountActivity.DocumentType.PASSPORT);
        }
        public static class CARD{
            public static class TYPE{
                /**
                 * MASTER_CARD maps to text without the underscore, so card type strings can't be
                 * built from field names.
                 */
                public static final String VISA = "VISA";
                public static final String MASTER_CARD = "MASTERCARD";
            }
            public static class STATE {
                /**
                 * All ten values equal their field names.
                 */
                public static final String NOT_FILLED = "NOT_FILLED";
                public static final String NOT_VERIFIED = "NOT_VERIFIED";
                public static final String REGISTRATION_STARTED = "REGISTRATION_STARTED";
                public static final String ACTIVE = "ACTIVE";
                public static final String INACTIVE = "INACTIVE";
                public static final String RENEWAL_NEEDED = "RENEWAL_NEEDED";
                public static final String RENEWAL_DONE = "RENEWAL_DONE";
                public static final String EXPIRED = "EXPIRED";
                public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
                public static final String BLOCKED = "BLOCKED";
            }
            public static final String NUMBER = "cardNumber";
            public static final String EXPIRATION = "cardExpirationDate";
            public static final String CVX = "cardCvx";
            public static final String ID = "id";
            public static final String CARD_ID = "cardId";
            public static final String ACCESS_KEY = "accessKey";
            public static final String ACCESS_KEY_REF = "accessKeyRef";
            public static final String REG_DATA = "registrationData";
            public static final String REG_URL = "cardRegistrationUrl";
            public static final String URL_3DS_CONFIRMATION = "card3DSConfirmationUrl";
            public static final String DATA = "data";
            public static final String REDIRECT_URL = "redirectUrl";
            public static final String REDIRECT_URL_VALUE = "http://card-redirect.example/cardConfirmed";
        }
        /**
         * These keys differ from the akoscb_-prefixed ones in SharedPreferencesVars, so the two
         * sets never share a string.
         */
        public static final String TYPE = "type";
        public static final String ALIAS = "alias";
        public static final String BIRTH_DATE = "birthDate";
        public static final String NATIONALITY = "nationality";
        public static final String COUNTRY= "country";
        public static final String CITY= "city";
        public static final String ZIP= "zip";
        public static final String ADDRESS_LINE_1= "addressLine1";
        public static final String ADDRESS_LINE_2= "addressLine2";
        public static final String CNI_RECTO = "cniRecto";
        public static final String CNI_VERSO = "cniVerso";
        public static final String PASSPORT = "passport";
        public static String CURRENT_CARD = null;
        public final static class PREAUTH{
            public static final String AMOUNT = "preAuthAmount";
            public static final String HUB_ID = "preAuthHubId";
            public static final String URL = "preAuthUrl";
            public static final String REDIRECT_PREAUTH_URL_VALUE = "http://www.preauth-redirect.example/";
        }
    }

    public static class ARGS {
        public static final String ARG_TIME = "arg_time";
    }

    /**
     * Action strings are compared whole, so a sender and a receiver only meet if both use exactly
     * the same value.
     */
    public static class BROADCAST {
        public static final String RESULT_CHECK_CARD = "com.welremex.tessa.taxi_toulouse.resultCheckCard";
        public static final String REQUEST_ACCOUNT_PERMISSION = "com.welremex.tessa.taxi_toulouse.reqAccount";
        public static final String REQUEST_ACCESS_LOCATION = "com.welremex.tessa.taxi_toulouse.reqLoc";
        public static final String UPDATE_COMING_TRIPS = "com.welremex.tessa.taxi_toulouse.updateCTrips";
        public static final String UPDATE_DRAWER = "com.welremex.tessa.taxi_toulouse.updateDrawer";
        public static final String DESTROY_APP = "com.welremex.tessa.taxi_toulouse.destroyApp";
        public static final String DISPLAY_MSG_INFO = "com.welremex.tessa.taxi_toulouse.displayMsgInfo";
        public static final String CARDS = "com.welremex.tessa.taxi_toulouse.cards";
        /**
         * Keys for values carried with a broadcast, kept apart from the action names above.
         */
        public static class EXTRA{
            public static final String MSG_INFO_TITLE = "extraMsgInfoTitle";
            public static final String MSG_INFO_BODY = "extraMsgInfoBody";
        }
    }

    public static class MY_LOCATION{
        public static String LAST_POS_LAT = "lst_my_pos_lat";
        public static String LAST_POS_LNG = "lst_my_pos_train_lng";

    }

    public static class PLACES{
        public static class NEARBY_SEARCH{
            public static String LOCATION = "location";
            public static String RADIUS = "radius";
            public static String KEYWORD = "keyword";
            public static String LANGUAGE = "language";
            public static String TYPE = "type";
        }
        /**
         * The airport block uses 1.5 times the train RADIUS (30000 vs 20000) and
         * DISTANCE_TO_RELOAD (15 vs 10). These are plain static fields, so any assignment changes
         * them for every later reader.
         */
        public static class TRAIN{
            public static String TYPE = "train_station";

            public static String LAST_POS_LAT = "lst_pos_train_lat";
            public static String LAST_POS_LNG = "lst_pos_train_lng";
            public static String LAST_SEARCH_RESULTS = "last_train_srch_res";
            public static int RADIUS = 20000;
            public static int DISTANCE_TO_RELOAD = 10;
        }

        public static class AEROPORT{
            public static String TYPE = "airport";

            public static String LAST_POS_LAT = "lst_pos_air_lat";
            public static String LAST_POS_LNG = "lst_pos_air_lng";
            public static String LAST_SEARCH_RESULTS = "last_air_srch_res";
            public static int RADIUS = 30000;
            public static int DISTANCE_TO_RELOAD = 15;
        }
        /**
         * Null until assigned, and one token is shared by every user of PLACES.
         */
        public static AutocompleteSessionToken sessionToken;
    }

    public static class POI{
        public static int RADIUS = 100;
        public static class TYPES{
            public static String IMM = "IMM";
        }
        public static class PARAM{
            public static final String CODES = "codes";
            public static final String VICINITY = "vicinity";
            public static final String NAME = "name";
            public static final String RADIUS = "radius";
            public static final String LAT = "lat";
            public static final String LNG = "lng";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String CITY = "city";
        }
    }

    public static class WEB{
        public static final String URL = "web_url";
        public static final String TITLE = "web_title";
    }

    public static final String LOGO_START = "logo_start";
    public static final String LOGO_MENU = "logo_menu";
    /**
     * Starts empty rather than null, and one list is shared process-wide. ArrayList has no locking
     * of its own, so use from several threads needs outside synchronization.
     */
    public static ArrayList<AddressModel> ADDRESSES = new ArrayList<>();

    public static class TOKEN{
        /**
         * Null until assigned, and it holds the single shared Token.
         */
        public static Token TOKEN;
        public static final String PWD = "password";
        public static final String USR_NAME = "username";
        /**
         * This field has the same name as the nested class below. In an expression,
         * TOKEN.GRANT_TYPE resolves to this String, so the class constants have to be reached
         * through an import of the nested type rather than that dotted path.
         */
        public static final String GRANT_TYPE = "grant_type";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";

        /**
         * Its REFRESH value equals the REFRESH_TOKEN key above, though the two are separate
         * constants.
         */
        public static class GRANT_TYPE{
            public static final String CLIENT = "client_credentials";
            public static final String REFRESH = "refresh_token";
        }

    }

    public static class NOTIFICATION_CHANNEL{
        /**
         * Each channel pairs a short id with a display name written in French text.
         */
        public static final String MAIN_ID = "main_app";
        public static final String MAIN_NAME = "Information Allexi";

        public static final String CURRENT_TRIP_CHANNEL_ID = "current_trip";
        public static final String CURRENT_TRIP_CHANNEL_NAME = "Changement d'état course suivie";

        public static final String OTHER_TRIP_CHANNEL_ID = "other_trip";
        public static final String OTHER_TRIP_CHANNEL_NAME = "Changement d'état autres courses";
    }

    public static class SharedPreferencesVars{

        public static final String CURRENT_TRIP_SOUND = "current_trip_sound";
        public static final String CURRENT_TRIP_DURATION = "current_trip_duration";
        public static final String OTHER_TRIP_SOUND = "other_trip_sound";
        public static final String OTHER_TRIP_DURATION = "other_trip_duration";
        public static final String DISPLAY_CB_PRE_AUTO = "display_cb_pre_auto";


        public static final String AKOSCB_TYPE = "akoscb_type";
        public static final String AKOSCB_ALIAS = "akoscb_alias";
        public static final String AKOSCB_BIRTH_DATE = "akoscb_birth_date";
        public static final String AKOSCB_NATIONALITY = "akoscb_nationality";
        public static final String AKOSCB_COUNTRY= "akoscb_country";
        public static final String AKOSCB_CITY= "akoscb_city";
        public static final String AKOSCB_ZIP= "akoscb_zip";
        public static final String AKOSCB_ADDRESS_LINE_1= "akoscb_address_line_1";
        public static final String AKOSCB_ADDRESS_LINE_2= "akoscb_address_line_2";
    }

    public static class SPE{

        /**
         * No id appears in more than one of the groups below. Payment uses 1, 2, 3, 21, 24 and 94;
         * vehicle uses 4, 11, 12, 22, 23 and 64; constraint uses 13 to 15 and 17 to 20; passengers
         * uses -5 and 5 to 10.
         */
        public static class ID{

            public static class PAYMENT{
                public static final int EN_COMPTE = 1;
                public static final int AMERICAN_EXPRESS = 2;
                public static final int CB = 3;
                public static final int ESPECES = 21;
                public static final int A_BORD = 24;
                public static final int CB_IN_APP = 94;

                /**
                 * Returns false when the id is null, but a null value throws. A new payment id has
                 * to be added both as a constant and to this list.
                 */
                public static boolean isValid(Spe.Value value){
                    Integer id = value.getId();
                    // The null test comes first because comparing an Integer with an int unboxes
                    // it. For id 21 the chain reaches ESPECES and returns true, while 22, a
                    // VEHICLE id, falls through to false.
                    return id != null && (id == EN_COMPTE || id == AMERICAN_EXPRESS || id == CB || id == ESPECES || id == A_BORD || id == CB_IN_APP);
                }
            }

            public static class VEHICLE{
                public static final int PMR = 4;
                public static final int BREAK = 11;
                public static final int MONOSPACE = 12;
                public static final int BERLINE = 22;
                public static final int VAN = 23;
                public static final int GREEN = 64;

                /**
                 * Follows the same pattern as PAYMENT.isValid: a null id gives false and a null
                 * value throws. For example, 22 (BERLINE) gives true, while 13, a CONSTRAINT id,
                 * gives false.
                 */
                public static boolean isValid(Spe.Value value){
                    Integer id = value.getId();
                    return id != null && (id == PMR || id == BREAK || id == MONOSPACE || id == BERLINE || id == VAN || id == GREEN);
                }
            }

            /**
             * Unlike PAYMENT and VEHICLE, neither CONSTRAINT nor PASSENGERS has an isValid check.
             */
            public static class CONSTRAINT{
                public static final int CARAVANE = 13;
                public static final int PETIT_ANIMAL = 14;
                public static final int GROS_ANIMAL = 15;
                public static final int GP_TAXI = 17;
                public static final int GP_BERLINE = 18;
                public static final int GP_VAN = 19;
                public static final int CONVENTIONNE = 20;
            }

            public static class PASSENGERS{
                /**
                 * The only negative id in SPE; the other ids in this group run from 5 to 10.
                 */
                public static final int UN_QUATRE = -5;
                public static final int UN_TROIS = 5;
                public static final int QUATRE = 6;
                public static final int CINQ = 7;
                public static final int SIX = 8;
                public static final int SEPT = 9;
                public static final int HUIT = 10;
            }
        }
    }

    /**
     * These strings are non-final, so they can be reassigned at run time, and every later reader
     * sees the change.
     */
    public static class StartViewType{
        public static String VIEW_TYPE = "startViewType";
        public static String INFO = "startViewInfo";
        public static String TUTO = "startViewTuto";
        public static String CGU = "startViewCGU";
        public static String PRIVACY_POLICY = "startViewPrivacyPolicy";
    }
    /**
     * Inside Variables, the simple name Intent means this nested class, not Android's Intent.
     */
    public static class Intent {
        public static class ResultCode {
            /**
             * Android's own result codes are -1, 0, and 1 upward from RESULT_FIRST_USER. A value
             * of 3 lies in that user range, so it doesn't clash with the built-in codes.
             */
            public static final int RESULT_ERROR = 3;
        }
    }

}
