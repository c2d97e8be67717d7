/*
 * Keeps region, user address, toy and chat records in a local SQLite database reached through one
 * static SQLiteOpenHelper. getInstance creates that helper from the first Context it is given and
 * always returns the single DataHelper created by a holder class. Every instance method is
 * synchronized on that object, opens the writable database, does its work, and in most paths
 * closes the database before returning. Region rows come from the shared JsonParse.regionList and
 * are read back by parent id or by their own id. User, toy and chat rows are written from and read
 * into the data objects passed by callers.
 */
package com.dortetix.zww.tv.mitv.pjh.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dortetix.zww.tv.mitv.pjh.data.ChatDataInfo;
import com.dortetix.zww.tv.mitv.pjh.data.RegionInfo;
import com.dortetix.zww.tv.mitv.pjh.data.ToyInfo;
import com.dortetix.zww.tv.mitv.pjh.http.JsonParse;
import com.dortetix.zww.tv.mitv.util.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataHelper implements Serializable {

    private static final String DATABASE_NAME = "leshuzww.db";

    private static final String TABLE_REGION_ALL = "table_region_all";

    /**
     * These names are used both by the CREATE statements and by the queries. A changed name only
     * reaches existing installs through a version bump, because onCreate does not run again
     * otherwise.
     */
    private static final String REGION_ID = "region_id";
    private static final String REGION_PARENT_ID = "region_parent_id";
    private static final String REGION_KEY = "region_key";
    private static final String REGION_NAME = "region_name";
    private static final String REGION_PRICE = "region_price";

    private static final String TABLE_REGION_USER = "table_region_user";

    private static final String USER_NAME = "name_user";
    private static final String USER_ID = "id_user";
    private static final String USER_CITY_NAME = "city_name_user";
    private static final String USER_PHONE = "phone_user";
    private static final String USER_POSTCODE = "postcode_user";
    private static final String USER_PRICE = "price_user";
    private static final String USER_ADDRESS = "address_user";
    private static final String USER_PROVINCE = "province_user";
    private static final String USER_PROVINCE_ID = "province_user_id";
    private static final String USER_CITY = "city_user";
    private static final String USER_CITY_ID = "city_user_id";
    private static final String USER_DISTRICT = "district_user";
    private static final String USER_DISTRICT_ID = "district_user_id";

    private static final String TABLE_TOY = "table_toy";

    private static final String TOY_PIC = "toy_pic";
    private static final String TOY_NAME = "toy_name";
    private static final String TOY_PLAYERID = "toy_playerId";
    private static final String TOY_ID = "toy_id";
    private static final String TOY_PRICE = "toy_price";
    private static final String TOY_FREEMAIL = "toy_free_mail";

    private static final String TABLE_CHAT = "table_chat";

    private static final String CHAT_TYPE = "chat_type";
    private static final String CHAT_CREATED_TIME = "chat_created_time";
    private static final String CHAT_MSG = "chat_msg";
    private static final String CHAT_USER_ID = "chat_user_id";
    private static final String CHAT_STATUS = "chat_status";

    /**
     * The only way to obtain a DataHelper is getInstance, which sets this first, so instance
     * methods use it without a null check; it keeps the Context from the first call.
     */
    private static DatabaseHelper mDBHelper = null;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
     * recreates all four tables, so stored user, toy and chat rows are lost.
     */
    private static final int DATABASE_VERSION = 10;

    private DataHelper() {
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Every column is declared text except the chat creation time, so prices and ids come back
         * as strings. The _id autoincrement key is never read by the queries below. "if not
         * exists" lets onUpgrade call this again after its drops.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists " + TABLE_REGION_ALL + "(_id integer PRIMARY KEY AUTOINCREMENT, " + REGION_ID
                    + " text, " + REGION_NAME + " text, " + REGION_PARENT_ID + " text, " + REGION_KEY + " text, " + REGION_PRICE
                    + " text)");

            db.execSQL("create table if not exists " + TABLE_REGION_USER + "(_id integer PRIMARY KEY AUTOINCREMENT, " + USER_ID
                    + " text, " + USER_PHONE + " text, " + USER_POSTCODE + " text, " + USER_CITY_NAME + " text, " + USER_NAME
                    + " text, " + USER_PRICE + " text, " + USER_ADDRESS + " text, " + USER_PROVINCE + " text, " + USER_PROVINCE_ID
                    + " text, " + USER_CITY + " text, " + USER_CITY_ID + " text, " + USER_DISTRICT + " text," + USER_DISTRICT_ID
                    + " text)");

            db.execSQL("create table if not exists " + TABLE_TOY + "(_id integer PRIMARY KEY AUTOINCREMENT, " + TOY_ID + " text, "
                    + TOY_NAME + " text, " + TOY_PLAYERID + " text, " + TOY_PIC + " text, " + TOY_FREEMAIL + " text, " + TOY_PRICE
                    + " text)");

            db.execSQL("create table if not exists " + TABLE_CHAT + "(_id integer PRIMARY KEY AUTOINCREMENT, " + CHAT_CREATED_TIME
                    + " long, " + CHAT_MSG + " text, " + CHAT_USER_ID + " text, " + CHAT_STATUS + " text, " + CHAT_TYPE + " text)");
        }

        /**
         * Ignores both version numbers: any upgrade, however small, drops every table and rebuilds
         * the empty schema through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGION_ALL);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGION_USER);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOY);

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);

            onCreate(db);
        }
    }

    /**
     * The JVM initialises this holder class on first access, so the single DataHelper is created
     * lazily and only once, without explicit locking.
     */
    private static class HelperHolder {
        static final DataHelper DB_HELPER = new DataHelper();
    }

    /**
     * Each call returns the same DataHelper; the Context only matters on the first call, and later
     * ones are ignored once the open-helper exists.
     */
    public static DataHelper getInstance(Context ctx) {

        if (mDBHelper == null) {
            mDBHelper = new DatabaseHelper(ctx);
        }

        return HelperHolder.DB_HELPER;
    }

    /**
     * preservation region data
     */
    public synchronized void insertRegion() {

        // Reads from the shared JsonParse.regionList and appends to the table without removing old
        // rows, so call clearRegion first or the same regions are stored twice.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }
        // The five placeholders are bound by position in this column order, which differs from the
        // table's declared order; position 3 receives the city name.
        String strSql = "insert into " + TABLE_REGION_ALL + " (" + REGION_ID + "," + REGION_KEY + "," + REGION_NAME + ","
                + REGION_PARENT_ID + "," + REGION_PRICE + ") values(?,?,?,?,?)";
        SQLiteStatement stat = null;
        try {

            stat = db.compileStatement(strSql);
            // Wrapping all inserts in one transaction commits the batch together, so a failure
            // partway leaves none of the rows stored.
            db.beginTransaction();

            RegionInfo minfo;
            for (int i = 0; i < JsonParse.regionList.size(); i++) {
                minfo = JsonParse.regionList.get(i);

                // All five values are bound on every row, so no stale binding can carry over. A
                // null getter result makes bindString throw, which aborts and rolls back the whole
                // batch.
                stat.bindString(1, minfo.getId());
                stat.bindString(2, minfo.getKey());
                stat.bindString(3, minfo.getCityName());
                stat.bindString(4, minfo.getParentId());
                stat.bindString(5, minfo.getPrice());

                stat.executeInsert();
            }

            db.setTransactionSuccessful();
        } finally {
            // The transaction is ended (rolled back if an insert threw), and the statement and the
            // database are closed; the exception still propagates, so the list below is not cleared
            // on failure.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            if (stat != null) {
                stat.close();
            }
            db.close();
        }
        // Clearing only after a successful commit keeps the same list from being inserted a second
        // time by a later call.
        JsonParse.regionList.clear();
    }

    /**
     * clear region table
     */
    public synchronized void clearRegion() {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }

        try {
            // An SQLException is logged and swallowed, so callers cannot tell whether rows were
            // removed; the database is closed either way.
            db.delete(TABLE_REGION_ALL, "", null);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }

    /**
     * search region data
     */
    public synchronized void queryRegions(String parentId, List<RegionInfo> info) throws SQLException {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // On this early return the caller's list is left untouched, not cleared, so it may still
        // hold rows from an earlier query.
        if (db == null || parentId == null || parentId.isEmpty()) {
            return;
        }

        if (info == null) {
            info = new ArrayList<>();
        } else {
            info.clear();
        }

        // Ordering is by the text id column, so it is lexicographic: ids "10" and "9" come back as
        // "10" then "9".
        Cursor c = db.query(TABLE_REGION_ALL, new String[] { REGION_ID, REGION_KEY, REGION_NAME, REGION_PARENT_ID, REGION_PRICE },
                REGION_PARENT_ID + " =?", new String[] { parentId }, null, null, REGION_ID, null);
        try {
            RegionInfo minfo;
            if (c != null) {
                while (c.moveToNext()) {

                    minfo = new RegionInfo();

                    minfo.setId(c.getString(0));
                    minfo.setKey(c.getString(1));
                    minfo.setCityName(c.getString(2));
                    minfo.setParentId(c.getString(3));
                    minfo.setPrice(c.getString(4));

                    info.add(minfo);
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }

    /**
     * search info regions
     */
    public synchronized RegionInfo queryRegionsSelf(String parentId) throws SQLException {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        RegionInfo minfo = new RegionInfo();

        if (db == null || parentId == null || parentId.equals("-1") || parentId.isEmpty()) {
            return minfo;
        }

        Cursor c = db.query(TABLE_REGION_ALL, new String[] { REGION_ID, REGION_KEY, REGION_NAME, REGION_PARENT_ID, REGION_PRICE },
                REGION_ID + " =?", new String[] { parentId }, null, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {

                    minfo.setId(c.getString(0));
                    minfo.setKey(c.getString(1));
                    minfo.setCityName(c.getString(2));
                    minfo.setParentId(c.getString(3));
                    minfo.setPrice(c.getString(4));
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
        return minfo;
    }

    /**
     * storage user info
     */
    public synchronized void insertUser(RegionInfo minfo) throws SQLException {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null || minfo == null) {
            return;
        }

        log.d("-------0-- minfo = " + minfo.getProvince());
        log.d("-------1-- minfo = " + minfo.getCity());
        log.d("-------2-- minfo = " + minfo.getDistrict());

        // The thirteen placeholders follow this column order. Position 4 is the city name and
        // position 10 the city, so a bind index must change together with this list.
        String strSql = "insert into " + TABLE_REGION_USER + " (" + USER_ID + "," + USER_PHONE + "," + USER_POSTCODE + ","
                + USER_CITY_NAME + "," + USER_NAME + "," + USER_PRICE + "," + USER_ADDRESS + "," + USER_PROVINCE + ","
                + USER_PROVINCE_ID + "," + USER_CITY + "," + USER_CITY_ID + "," + USER_DISTRICT + "," + USER_DISTRICT_ID
                + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stat = db.compileStatement(strSql);
        db.beginTransaction();

        if (minfo.getId() != null) {
            stat.bindString(1, minfo.getId());
        }
        if (minfo.getPhone() != null) {
            stat.bindString(2, minfo.getPhone());
        }
        if (minfo.getPostCode() != null) {
            stat.bindString(3, minfo.getPostCode());
        }
        if (minfo.getCityName() != null) {
            stat.bindString(4, minfo.getCityName());
        }
        if (minfo.getUserName() != null) {
            stat.bindString(5, minfo.getUserName());
        }
        if (minfo.getPrice() != null) {
            stat.bindString(6, minfo.getPrice());
        }
        if (minfo.getAddress() != null) {
            stat.bindString(7, minfo.getAddress());
        }
        if (minfo.getProvince() != null) {
            stat.bindString(8, minfo.getProvince());
        }
        if (minfo.getProvinceId() != null) {
            stat.bindString(9, minfo.getProvinceId());
        }

        if (minfo.getCity() != null) {
            stat.bindString(10, minfo.getCity());
        }
        if (minfo.getCityId() != null) {
            stat.bindString(11, minfo.getCityId());
        }
        if (minfo.getDistrict() != null) {
            stat.bindString(12, minfo.getDistrict());
        }
        if (minfo.getDistrictId() != null) {
            stat.bindString(13, minfo.getDistrictId());
        }

        stat.executeInsert();

        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * update user data;
     */
    public synchronized void updateUserInfo(RegionInfo minfo) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null || minfo == null) {
            return;
        }
        ContentValues initialValues = new ContentValues();

        if (minfo.getId() != null) {
            initialValues.put(USER_ID, minfo.getId());
        }
        if (minfo.getPhone() != null) {
            initialValues.put(USER_PHONE, minfo.getPhone());
        }
        if (minfo.getPostCode() != null) {
            initialValues.put(USER_POSTCODE, minfo.getPostCode());
        }
        if (minfo.getCityName() != null) {
            initialValues.put(USER_CITY_NAME, minfo.getCityName());
        }
        if (minfo.getUserName() != null) {
            initialValues.put(USER_NAME, minfo.getUserName());
        }
        if (minfo.getPrice() != null) {
            initialValues.put(USER_PRICE, minfo.getPrice());
        }
        if (minfo.getAddress() != null) {
            initialValues.put(USER_ADDRESS, minfo.getAddress());
        }
        if (minfo.getProvince() != null) {
            initialValues.put(USER_PROVINCE, minfo.getProvince());
        }
        if (minfo.getProvinceId() != null) {
            initialValues.put(USER_PROVINCE_ID, minfo.getProvinceId());
        }
        if (minfo.getCity() != null) {
            initialValues.put(USER_CITY, minfo.getCity());
        }
        if (minfo.getCityId() != null) {
            initialValues.put(USER_CITY_ID, minfo.getCityId());
        }
        if (minfo.getDistrict() != null) {
            initialValues.put(USER_DISTRICT, minfo.getDistrict());
        }
        if (minfo.getDistrictId() != null) {
            initialValues.put(USER_DISTRICT_ID, minfo.getDistrictId());
        }

        try {
            // String.valueOf turns a null id into the text "null". That matches no row unless a
            // row stores exactly that text, so such a call changes nothing.
            db.update(TABLE_REGION_USER, initialValues, USER_ID + "=?", new String[] { String.valueOf(minfo.getId()) });
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }

    /**
     * clear user data
     */
    public synchronized void clearUser() {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }
        try {
            db.delete(TABLE_REGION_USER, "", null);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }

    /**
     * search user data
     */
    public synchronized RegionInfo queryUser() {

        RegionInfo minfo = new RegionInfo();

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return null;
        }
        Cursor c = db.query(TABLE_REGION_USER, new String[] { USER_ID, USER_PHONE, USER_POSTCODE, USER_CITY_NAME, USER_NAME,
                USER_PRICE, USER_ADDRESS, USER_PROVINCE, USER_PROVINCE_ID, USER_CITY, USER_CITY_ID, USER_DISTRICT,
                USER_DISTRICT_ID }, null, null, null, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {

                    minfo.setId(c.getString(0));
                    minfo.setPhone(c.getString(1));
                    minfo.setPostCode(c.getString(2));
                    minfo.setCityName(c.getString(3));
                    minfo.setUserName(c.getString(4));
                    minfo.setPrice(c.getString(5));
                    minfo.setAddress(c.getString(6));
                    minfo.setProvince(c.getString(7));
                    minfo.setProvinceId(c.getString(8));
                    minfo.setCity(c.getString(9));
                    minfo.setCityId(c.getString(10));
                    minfo.setDistrict(c.getString(11));
                    minfo.setDistrictId(c.getString(12));
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
        return minfo;
    }

    /**
     * save toys into table
     */
    public synchronized void insertToy(List<ToyInfo> infos) {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }
        String strSql = "insert into " + TABLE_TOY + " (" + TOY_ID + "," + TOY_PLAYERID + "," + TOY_NAME + "," + TOY_PIC + ","
                + TOY_FREEMAIL + "," + TOY_PRICE + ") values(?,?,?,?,?,?)";
        SQLiteStatement stat = db.compileStatement(strSql);
        db.beginTransaction();

        for (ToyInfo minfo : infos) {
            // values left unbound must not carry over from the previous row
            stat.clearBindings();
            if (minfo.getId() != null) {
                stat.bindString(1, minfo.getId());
            }
            if (minfo.getPlayerId() != null) {
                stat.bindString(2, minfo.getPlayerId());
            }
            if (minfo.getName() != null) {
                stat.bindString(3, minfo.getName());
            }
            if (minfo.getPic() != null) {
                stat.bindString(4, minfo.getPic());
            }

            log.d("----- db " + minfo.getFreeMail());

            // Unlike the other fields, an empty free-mail string is skipped as well as null. For
            // example, "" is stored as NULL, and queryToy then gives back null rather than "".
            if (!TextUtils.isEmpty(minfo.getFreeMail())) {
                stat.bindString(5, minfo.getFreeMail());
            }
            if (minfo.getPrice() != null) {
                stat.bindString(6, minfo.getPrice());
            }

            stat.executeInsert();
        }

        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * delete toy list
     */
    public synchronized void clearToy() {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }
        try {
            db.delete(TABLE_TOY, "", null);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }

    /**
     * search toy
     */
    public synchronized ToyInfo queryToy(String id) throws SQLException {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        ToyInfo minfo = null;

        if (db == null) {
            return minfo;
        }
        minfo = new ToyInfo();
        Cursor c = db.query(TABLE_TOY, new String[] { TOY_ID, TOY_PLAYERID, TOY_NAME, TOY_PIC, TOY_FREEMAIL, TOY_PRICE }, TOY_ID
                + " =?", new String[] { String.valueOf(id) }, null, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {

                    minfo.setId(c.getString(0));
                    minfo.setPlayerId(c.getString(1));
                    minfo.setName(c.getString(2));
                    minfo.setPic(c.getString(3));
                    minfo.setFreeMail(c.getString(4));
                    minfo.setPrice(c.getString(5));
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
        return minfo;
    }

    /**
     * storage chat information
     */
    public synchronized void insertChatData(List<ChatDataInfo> infos) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null) {
            return;
        }
        String strSql = "insert into " + TABLE_CHAT + " (" + CHAT_CREATED_TIME + "," + CHAT_STATUS + "," + CHAT_MSG + ","
                + CHAT_USER_ID + "," + CHAT_TYPE + ") values(?,?,?,?,?)";
        SQLiteStatement stat = db.compileStatement(strSql);
        db.beginTransaction();

        for (ChatDataInfo minfo : infos) {
            // values left unbound must not carry over from the previous row
            stat.clearBindings();
            if (minfo.getTime() != 0) {
                stat.bindLong(1, minfo.getTime());
            }
            if (minfo.getStatus() != null) {
                stat.bindString(2, minfo.getStatus());
            }
            if (minfo.getMsg() != null) {
                stat.bindString(3, minfo.getMsg());
            }
            if (minfo.getId() != null) {
                stat.bindString(4, minfo.getId());
            }
            if (minfo.getMsgType() != null) {
                stat.bindString(5, minfo.getMsgType());
            }

            stat.executeInsert();
        }

        stat.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Pages through one user's messages. length is the number of rows and size the number already
     * skipped, because SQLite reads "a,b" as offset a, count b. For example, size 20 and length 10
     * gives "20,10", which skips the 20 newest rows and returns the next 10. The list must be
     * non-null and is not cleared.
     */
    public synchronized void queryChatData(String id, List<ChatDataInfo> infos, int length, int size) throws SQLException {

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        if (db == null || TextUtils.isEmpty(id)) {
            return;
        }
        String pars = size + "," + length;

        Cursor c = db.query(TABLE_CHAT, new String[] { CHAT_CREATED_TIME, CHAT_STATUS, CHAT_MSG, CHAT_USER_ID, CHAT_TYPE }, CHAT_USER_ID
                + " =?", new String[] { id }, null, null, CHAT_CREATED_TIME + " desc", pars);
        try {
            ChatDataInfo minfo;
            if (c != null) {
                while (c.moveToNext()) {

                    minfo = new ChatDataInfo();

                    minfo.setTime(c.getLong(0));
                    // Only a stored "0" maps to true; any other text, or NULL, maps to false.
                    if (TextUtils.equals(c.getString(1), "0")) {
                        minfo.setStatus(true);
                    } else {
                        minfo.setStatus(false);
                    }
                    minfo.setMsg(c.getString(2));
                    minfo.setId(c.getString(3));
                    minfo.setMsgType(c.getString(4));

                    // Rows arrive newest first, and inserting each at index 0 reverses them, so a
                    // page ends up oldest first. Because the list is not cleared, an older page
                    // fetched with a larger offset lands in front of the messages already there.
                    infos.add(0, minfo);
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        db.close();
    }
}
