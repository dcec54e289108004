/*
 * Stores favourite places and the current trip in a local SQLite database through Android's open
 * helper, with getInstance sharing one helper. Each public method gets the database itself. Reads
 * walk a cursor and copy columns into model objects. Writes run inside a transaction that is
 * marked successful only after the statement completes, so a failure is logged and rolled back
 * rather than thrown. Trips are found by id, and two update methods give a new id to the row whose
 * id is the fixed value 0 or -1.
 */
package fr.calnofen.allexi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.calnofen.allexi.model.CurrentTripModel;
import fr.calnofen.allexi.model.PlaceModel;
import fr.calnofen.allexi.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/*
this class contains all db functions
*/

public class SqlDatabase extends SQLiteOpenHelper {

    private static final String TAG = "SqlDatabase";

    /**
     * Shared helper built lazily by getInstance; the public constructor can still create separate
     * instances that open the same database file.
     */
    private static SqlDatabase sInstance;

    // Database Info
    private static final String DATABASE_NAME = "NetCab";
    /**
     * Raising this number makes Android call onUpgrade, which drops both tables and recreates
     * them, so every saved favourite and trip is lost on a version change.
     */
    private static final int DATABASE_VERSION = 10;

    // Fav Table Columns
    private static final String TABLE_FAV = "fav";
    private static final String KEY_FAV_ID = "id";
    private static final String KEY_FAV_PLACE_ID = "place_id";
    private static final String KEY_FAV_NAME = "name";
    private static final String KEY_FAV_STREET_NUMBER = "street_number";
    private static final String KEY_FAV_ADDRESS = "address";
    private static final String KEY_FAV_CITY = "city";
    private static final String KEY_FAV_ZIPCODE = "zipcode";
    private static final String KEY_FAV_LONGITUDE = "longitude";
    private static final String KEY_FAV_LATITUDE = "latitude";

    // Trip Table Columns
    private static final String TABLE_TRIP = "trip";
    private static final String KEY_TRIP_ID = "id";
    private static final String KEY_TRIP_PASSENGERS = "passengers";
    private static final String KEY_TRIP_LUGGAGES = "luggages";
    private static final String KEY_TRIP_PAYMENT = "payment";
    private static final String KEY_TRIP_FROM_STR = "from_str";
    private static final String KEY_TRIP_TO_STR = "to_str";
    private static final String KEY_TRIP_FROM_POS_LAT = "from_pos_lat";
    private static final String KEY_TRIP_FROM_POS_LNG = "from_pos_lng";
    private static final String KEY_TRIP_TO_POS_LAT = "to_pos_lat";
    private static final String KEY_TRIP_TO_POS_LNG = "to_pos_lng";

    /**
     * Android opens or creates the file only on the first getReadableDatabase or
     * getWritableDatabase call, which is when onCreate or onUpgrade runs.
     */
    public SqlDatabase(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

    /**
     * Synchronized so two threads cannot both see a null instance and build two helpers; the
     * application context is kept so the static field holds no shorter-lived context.
     */
    public static synchronized SqlDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SqlDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Coordinates are declared TEXT here, so getAllPlaces reads them back as strings and
        // parses them with Double.parseDouble. The NUMBER type name gives the id column numeric
        // affinity under SQLite's rules.
        String CREATE_FAV_TABLE = "CREATE TABLE " + TABLE_FAV +
                " ( " +
                KEY_FAV_ID +  " NUMBER, " +
                KEY_FAV_NAME + " TEXT, " +
                KEY_FAV_PLACE_ID + " TEXT, " +
                KEY_FAV_STREET_NUMBER + " TEXT, " +
                KEY_FAV_ADDRESS + " TEXT, " +
                KEY_FAV_CITY + " TEXT, " +
                KEY_FAV_ZIPCODE + " TEXT, " +
                KEY_FAV_LONGITUDE + " TEXT, " +
                KEY_FAV_LATITUDE + " TEXT, " +
                "PRIMARY KEY (" + KEY_FAV_ID + ")" +
                ")";

        // Unlike the favourites table, trip coordinates use NUMBER, which gives them numeric
        // affinity, so getCurrentTrip can read them with getDouble.
        String CREATE_TRIP_TABLE = "CREATE TABLE " + TABLE_TRIP +
                " ( " +
                KEY_TRIP_ID +  " NUMBER, " +
                KEY_TRIP_PASSENGERS + " TEXT, " +
                KEY_TRIP_LUGGAGES + " TEXT, " +
                KEY_TRIP_PAYMENT + " TEXT, " +
                KEY_TRIP_FROM_STR + " TEXT, " +
                KEY_TRIP_TO_STR + " TEXT, " +
                KEY_TRIP_FROM_POS_LAT + " NUMBER, " +
                KEY_TRIP_FROM_POS_LNG + " NUMBER, " +
                KEY_TRIP_TO_POS_LAT + " NUMBER, " +
                KEY_TRIP_TO_POS_LNG + " NUMBER, " +
                "PRIMARY KEY (" + KEY_TRIP_ID + ")" +
                ")";

        db.execSQL(CREATE_FAV_TABLE);
        db.execSQL(CREATE_TRIP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change takes this path with no step-by-step migration, so existing rows are
        // discarded.
        if (oldVersion != newVersion) {

            // Each drop has its own try block, so a failure on the first table still lets the
            // second be dropped before onCreate runs.
            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV);
            } catch (Exception e) {
                Utils.INSTANCE.loge(TAG, "Unable to drop table : " + TABLE_FAV);
            }

            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP);
            } catch (Exception e) {
                Utils.INSTANCE.loge(TAG, "Unable to drop table : " + TABLE_TRIP);
            }

            onCreate(db);
        }
    }

    /* DB Helpers */

    /*
     * method to delete all tables and recreate them after deletion
     */

    public void resetDatabase() {
        // Unlike the other helpers, this one has no try block, so an SQL error here reaches the
        // caller.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP);
        onCreate(db);
    }

    /* Favs methods */

    public List<PlaceModel> getAllPlaces() {
        List<PlaceModel> places = new ArrayList<>();

        // Favourites come back sorted by name, and by city where names are equal.
        String REQUEST = String.format("SELECT * FROM %s ORDER BY %s, %s", TABLE_FAV, KEY_FAV_NAME, KEY_FAV_CITY);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(REQUEST, null);
        try {
            if (cursor.moveToFirst()) {
                // The loop starts only after moveToFirst succeeded, so an empty table returns an
                // empty list.
                do {
                    PlaceModel newPlace = new PlaceModel();

                    // Each index is checked because getColumnIndex returns -1 for a column the
                    // query did not return; a missing column leaves that field unset.
                    int idIndex = cursor.getColumnIndex(KEY_FAV_ID);
                    if(idIndex >= 0)
                        newPlace.setId(cursor.getInt(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_PLACE_ID);
                    if(idIndex >= 0)
                        newPlace.setPlaceId(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_NAME);
                    if(idIndex >= 0)
                        newPlace.setGivenName(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_STREET_NUMBER);
                    if(idIndex >= 0)
                        newPlace.setNumber(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_ADDRESS);
                    if(idIndex >= 0)
                        newPlace.setStreet(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_CITY);
                    if(idIndex >= 0)
                        newPlace.setCity(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_ZIPCODE);
                    if(idIndex >= 0)
                        newPlace.setZipCode(cursor.getString(idIndex));

                    idIndex = cursor.getColumnIndex(KEY_FAV_LATITUDE);
                    // A null latitude makes parseDouble throw. The catch below then ends the loop,
                    // and the returned list holds only the rows read before that one.
                    if(idIndex >= 0)
                        newPlace.setLatitude(Double.parseDouble(cursor.getString(idIndex)));

                    idIndex = cursor.getColumnIndex(KEY_FAV_LONGITUDE);
                    if(idIndex >= 0)
                        newPlace.setLongitude(Double.parseDouble(cursor.getString(idIndex)));

                    // Every row of this table is a favourite, so the flag is set without a check.
                    newPlace.setFaved(true);

                    places.add(newPlace);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to get places from database");
        } finally {
            // Closing in finally releases the cursor even when reading a row fails.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return places;
    }

    public List<String> getPlaceIds() {
        List<String> places = new ArrayList<>();

        // Only the place id column is selected, with no ORDER BY, and a NULL place id is added as
        // a null entry.
        String REQUEST = String.format("SELECT %s FROM %s", KEY_FAV_PLACE_ID, TABLE_FAV);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(REQUEST, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int idIndex = cursor.getColumnIndex(KEY_FAV_PLACE_ID);
                    if(idIndex >= 0)
                        places.add(cursor.getString(idIndex));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to get places ids from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return places;
    }

    public void addPlace(PlaceModel place) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The id comes from the model rather than being generated, so adding a place whose id
            // already exists breaks the primary key.
            values.put(KEY_FAV_ID, place.getId());
            values.put(KEY_FAV_PLACE_ID, place.getPlaceId());
            values.put(KEY_FAV_NAME, place.getGivenName());
            values.put(KEY_FAV_STREET_NUMBER, place.getNumber());
            values.put(KEY_FAV_ADDRESS, place.getStreet());
            values.put(KEY_FAV_CITY, place.getCity());
            values.put(KEY_FAV_ZIPCODE, place.getZipCode());
            // Doubles put into TEXT columns are converted by SQLite's text affinity to their
            // string form, which getAllPlaces parses back.
            values.put(KEY_FAV_LATITUDE, place.getLatitude());
            values.put(KEY_FAV_LONGITUDE, place.getLongitude());

            // insertOrThrow raises on a constraint error, which skips setTransactionSuccessful, so
            // endTransaction rolls the insert back and the error is only logged.
            db.insertOrThrow(TABLE_FAV, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to add place to database");
        } finally {
            db.endTransaction();
        }
    }

    public void deletePlace(int id) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The int id is joined into the where clause; an id with no row deletes nothing and
            // raises no error.
            db.delete(TABLE_FAV, "id=" + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to delete a place");
        } finally {
            db.endTransaction();
        }
    }


    /* Trip methods */

    public void addCurrentTrip(CurrentTripModel currentTrip) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The caller supplies the trip id, so a duplicate id makes insertOrThrow fail, and the
            // insert is rolled back and logged.
            values.put(KEY_TRIP_ID, currentTrip.getId());
            values.put(KEY_TRIP_PASSENGERS, currentTrip.getPassengers());
            values.put(KEY_TRIP_LUGGAGES, currentTrip.getLuggages());
            values.put(KEY_TRIP_PAYMENT, currentTrip.getPayment());
            values.put(KEY_TRIP_FROM_STR, currentTrip.getFromStr());
            values.put(KEY_TRIP_TO_STR, currentTrip.getToStr());
            values.put(KEY_TRIP_FROM_POS_LAT, currentTrip.getFromPos_lat());
            values.put(KEY_TRIP_FROM_POS_LNG, currentTrip.getFromPos_lng());
            values.put(KEY_TRIP_TO_POS_LAT, currentTrip.getToPos_lat());
            values.put(KEY_TRIP_TO_POS_LNG, currentTrip.getToPos_lng());

            db.insertOrThrow(TABLE_TRIP, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to add trip to database");
        } finally {
            db.endTransaction();
        }
    }

    public void deleteCurrentTrip(String id) {
        if (id == null) {
            // A null id is replaced by "0", so deleting with null removes the row whose id is 0,
            // the same row updateTrip renames.
            id = "0";
        }
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Because the id column has numeric affinity, SQLite converts a bound numeric string
            // such as "42" before comparing, so it matches a stored 42.
            db.delete(TABLE_TRIP, "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to delete a trip");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gives the row whose id is -1 the new id. If no row has id -1, nothing changes. If the new id
     * is already taken, the failure is logged and the transaction rolls back.
     */
    public void updateBookingTrip(String id) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The id is put as a String; numeric affinity stores a numeric string as a number, so
            // later lookups by that string still match.
            values.put(KEY_TRIP_ID, id);

            // The where clause is a fixed literal, so only the -1 row is touched, whatever id is
            // passed.
            db.update(TABLE_TRIP, values, "id=-1", null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to update a trip");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works like updateBookingTrip but renames the row whose id is 0 instead of -1.
     */
    public void updateTrip(String id) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TRIP_ID, id);

            db.update(TABLE_TRIP, values, "id=0", null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.INSTANCE.loge(TAG, "Error while trying to update a trip");
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Reads at most the first matching row; with no match the caller gets a new, unfilled model
     * rather than null.
     */
    public CurrentTripModel getCurrentTrip(String id) {
        CurrentTripModel currentTrip = new CurrentTripModel();

        String REQUEST = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_TRIP, KEY_TRIP_ID);
        SQLiteDatabase db = getReadableDatabase();
        // an unbound parameter is NULL, so a null id matches no row
        Cursor cursor = db.rawQuery(REQUEST, id == null ? null : new String[]{id});
        try {
            // The id column is not copied, so the returned model's id is whatever
            // CurrentTripModel's constructor leaves.
            if (cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndex(KEY_TRIP_PASSENGERS);
                if(valueIndex >= 0)
                    currentTrip.setPassengers(cursor.getString(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_LUGGAGES);
                if(valueIndex >= 0)
                    currentTrip.setLuggages(cursor.getString(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_PAYMENT);
                if(valueIndex >= 0)
                currentTrip.setPayment(cursor.getString(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_FROM_STR);
                if(valueIndex >= 0)
                currentTrip.setFromStr(cursor.getString(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_TO_STR);
                if(valueIndex >= 0)
                    currentTrip.setToStr(cursor.getString(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_FROM_POS_LAT);
                if(valueIndex >= 0)
                    currentTrip.setFromPos_lat(cursor.getDouble(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_FROM_POS_LNG);
                if(valueIndex >= 0)
                    currentTrip.setFromPos_lng(cursor.getDouble(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_TO_POS_LAT);
                if(valueIndex >= 0)
                    currentTrip.setToPos_lat(cursor.getDouble(valueIndex));

                valueIndex = cursor.getColumnIndex(KEY_TRIP_TO_POS_LNG);
                if(valueIndex >= 0)
                    currentTrip.setToPos_lng(cursor.getDouble(valueIndex));
            }
        } catch (Exception e) {
            // A read error is logged, and the partly filled model is still returned.
            Utils.INSTANCE.loge(TAG, "Error while trying to get current trip from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return currentTrip;
    }
}
