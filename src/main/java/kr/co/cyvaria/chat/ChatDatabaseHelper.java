/*
 * Stores chat settings, messages, user reports and chat confirmations in one local SQLite
 * database, and copies settings between it and the static fields of globals. Settings live as text
 * rows in the user info table, keyed by the fixed ids declared below. loadSetting reads a row into
 * the matching global field, and saveSetting replaces the row with the global's current value. The
 * message, report and confirmation methods each open the database, run a query or statement built
 * by string concatenation, close it, and return whether it worked or what they found. onCreate
 * builds all four tables through the create helpers, and each helper drops its table first.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Name and version passed to SQLiteOpenHelper. Raising the version makes the framework call
     * onUpgrade on an existing file instead of onCreate.
     */
    private static String databaseName = "atc_db";
    private static int databaseVersion = 1;

    /**
     * Table names used to build every settings, report and confirmation query. The message table
     * name t_msg is written inline in each method instead.
     */
    private String userInfoTable = "t_userInfo";
    private String userReportTable = "t_user_report";
    private String chatConfirmTable = "t_chat_confirm";

    // Row ids in the user info table; each row stores one value kept in globals
    int notifyChatId = 1;
    int notifyCallId = 2;
    int pushTokenId = 3;
    int trueId = 4;
    int loginAccountId = 5;
    /**
     * The device account, locale tag and reserved ids are private, so code outside this class
     * reaches them only through the wrapper methods and loadAllSettings.
     */
    private int deviceAccountId = 6;
    int notifyNewsId = 7;
    int notifyEventId = 8;
    int notifyPromoId = 9;
    int notifySoundId = 10;
    int notifyVibrateId = 11;
    private int localeTagId = 12;
    int verifiedId = 13;
    private int reservedSettingId = 14;

    public ChatDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Drops any existing table before creating it, so calling this on a database that already has
     * data erases every stored setting. A failure of either statement is swallowed.
     */
    private void createUserInfoTable(SQLiteDatabase db) {
        String sql = "";

        try {
            db.execSQL("drop table if exists " + this.userInfoTable);
        } catch (Exception e) {

        }

        // _id holds the setting id and value holds every setting as text, with booleans stored as
        // "true" or "false".
        sql = "create table if not exists " + this.userInfoTable + "( _id integer PRIMARY KEY, value TEXT)";

        try {
            db.execSQL(sql);
        } catch (Exception e) {

        }
    }

    /**
     * Static because it uses only the literal table name t_msg. It drops and recreates the message
     * table and ignores any error from either step.
     */
    private static void createMsgTable(SQLiteDatabase db) {
        String sql = "";

        try {
            db.execSQL("drop table if exists t_msg");
        } catch (Exception e) {

        }

        sql = "create table if not exists " +
                "t_msg" +
                "( _id integer PRIMARY KEY," +
                " user_index integer," +
                " date TEXT," +
                " send integer," +
                " read integer," +
                " type integer," +
                " is_image integer," +
                " content TEXT);" +
                " CREATE INDEX msg_user_index_index ON " + "t_msg" + "(user_index);" +
                " CREATE INDEX msg_date_index ON " + "t_msg" + "(date);" +
                " CREATE INDEX msg_read_index ON " + "t_msg" + "(read); ";

        try {
            db.execSQL(sql);
        } catch (Exception e) {

        }
    }

    /**
     * Follows the same drop-then-create pattern for the report table, so existing reports are
     * erased.
     */
    private void createUserReportTable(SQLiteDatabase db) {
        String sql = "";

        try {
            db.execSQL("drop table if exists " + this.userReportTable);
        } catch (Exception e) {

        }

        sql = "create table if not exists " + this.userReportTable + "( _id integer, _where TEXT, PRIMARY KEY(_id, _where));  CREATE INDEX user_report_index ON " + this.userReportTable + "(_id); ";

        try {
            db.execSQL(sql);
        } catch (Exception e) {

        }
    }

    private void createChatConfirmTable(SQLiteDatabase db) {
        String sql = "";

        try {
            db.execSQL("drop table if exists " + this.chatConfirmTable);
        } catch (Exception e) {

        }

        // Each confirmation row is keyed by the other user's id and holds a last index;
        // addChatConfirm always writes -1 there.
        sql = "create table if not exists " + this.chatConfirmTable + "( _id integer PRIMARY KEY, _last_index integer); CREATE INDEX char_confirm_index ON " + this.chatConfirmTable + "(_id); ";

        try {
            db.execSQL(sql);
        } catch (Exception e) {

        }
    }

    /**
     * Loads the notification flags, the verified flag and the reserved id into globals. The push
     * token, login account, device account and locale tag are not loaded here. The reserved id has
     * no branch in loadSetting, so loading it only checks whether its row exists.
     */
    public final void loadAllSettings() {
        this.loadSetting(this.notifyChatId);
        this.loadSetting(this.notifyCallId);
        this.loadSetting(this.notifyNewsId);
        this.loadSetting(this.notifyEventId);
        this.loadSetting(this.notifyPromoId);
        this.loadSetting(this.notifySoundId);
        this.loadSetting(this.notifyVibrateId);
        this.loadSetting(this.verifiedId);
        this.loadSetting(this.reservedSettingId);
    }

    /**
     * Returns true only when a row with this id exists. A found value is routed through a chain of
     * id checks. Boolean settings use Boolean.parseBoolean, so any text other than "true" in any
     * letter case, or a null value, becomes false. For example, a stored "TRUE" under id 1 sets
     * notifyChat to true, while "yes" sets it to false.
     */
    public final boolean loadSetting(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from " + this.userInfoTable + " WHERE _id = " + id;
        Cursor recordSet = db.rawQuery(sql, null);
        boolean retval = false;
        if(recordSet.getCount() > 0) {
            // _id is the primary key, so at most one row matches and only that first row is read.
            recordSet.moveToNext();
            int columnIndex = recordSet.getColumnIndex("value");
            if(id == this.notifyChatId) {
                globals.notifyChat = Boolean.parseBoolean(recordSet.getString(columnIndex));
            } else if(id == this.notifyCallId) {
                globals.notifyCall = Boolean.parseBoolean(recordSet.getString(columnIndex));
            } else if(id == this.pushTokenId) {
                globals.pushToken = recordSet.getString(columnIndex);
            } else if(id != this.trueId) {
                if(id == this.loginAccountId) {
                    globals.loginAccount = recordSet.getString(columnIndex);
                } else if(id == this.deviceAccountId) {
                    globals.deviceAccount = recordSet.getString(columnIndex);
                } else if(id == this.notifyNewsId) {
                    globals.notifyNews = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.notifyEventId) {
                    globals.notifyEvent = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.notifyPromoId) {
                    globals.notifyPromo = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.notifySoundId) {
                    globals.notifySound = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.notifyVibrateId) {
                    globals.notifyVibrate = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.verifiedId) {
                    globals.isVerified = Boolean.parseBoolean(recordSet.getString(columnIndex));
                } else if(id == this.localeTagId) {
                    globals.localeTag = recordSet.getString(columnIndex);
                }
            }

            retval = true;
            recordSet.close();
            db.close();
        } else {
            // No stored row yet: write the current default for the notification flags
            String sql2;
            // Only the chat and call flags get a default row; for any other missing id nothing is
            // written. Either way the method returns false, so the first load of these flags
            // returns false even after the default has been inserted.
            if(id == this.notifyChatId) {
                sql2 = "insert into " + this.userInfoTable + "(_id, value) ";
                sql2 = sql2 + "values (" + this.notifyChatId + ", '" + String.valueOf(globals.notifyChat) + "');";
                db.execSQL(sql2);
            } else if(id == this.notifyCallId) {
                sql2 = "insert into " + this.userInfoTable + "(_id, value) ";
                sql2 = sql2 + "values (" + this.notifyCallId + ", '" + String.valueOf(globals.notifyCall) + "');";
                db.execSQL(sql2);
            }

            recordSet.close();
            db.close();
        }

        return retval;
    }

    /**
     * True when at least one report row matches both this user and where. sqlEscapeString wraps
     * where in quotes and doubles its single quotes, and String.valueOf turns a null where into
     * the text "null".
     */
    public final boolean hasUserReport(int user_Index, String where) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select _id from " + this.userReportTable + " WHERE _id = " + user_Index + " AND _where = " + DatabaseUtils.sqlEscapeString(String.valueOf(where));
        Cursor recordSet = db.rawQuery(sql, null);
        int count = recordSet.getCount();
        recordSet.close();
        db.close();
        return count <= 0 ? false : true;
    }

    /**
     * Inserts the message if no row has msg_Index as its _id; otherwise it overwrites every column
     * of that row. It returns false only when the insert or update throws. The existence check
     * runs on a readable handle, which is closed before a writable one is opened.
     */
    public final boolean saveMessage(int msg_Index, String user_Index, String date, int send_flag, int read_flag, int type, int is_image, String content) {
        String sql = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String sql2 = "select _id from " + "t_msg" + " WHERE _id = " + msg_Index;
        Cursor recordSet2 = db.rawQuery(sql2, null);
        int count = recordSet2.getCount();
        recordSet2.close();
        db.close();
        boolean result = true;
        boolean isNew = count <= 0 ? true : false;
        db = this.getWritableDatabase();
        // A null content is stored as a single period, so this method never writes null into the
        // content column.
        String content_data = content != null ? content : ".";

        try {
            if(isNew) {
                sql = "insert into " + "t_msg" + "(_id, user_index, date, send, read, type, is_image, content) ";
                sql = sql + "values (";
                // The numeric values are written as quoted text. SQLite's integer column affinity
                // stores them back as integers.
                sql = sql + "'" + msg_Index + "', ";
                sql = sql + DatabaseUtils.sqlEscapeString(String.valueOf(user_Index)) + ", ";
                sql = sql + DatabaseUtils.sqlEscapeString(String.valueOf(date)) + ", ";
                sql = sql + "'" + send_flag + "', ";
                sql = sql + "'" + read_flag + "', ";
                sql = sql + "'" + type + "', ";
                sql = sql + "'" + is_image + "', ";
                sql = sql + DatabaseUtils.sqlEscapeString(content_data);
                sql = sql + ")";
            } else {
                sql = "update " + "t_msg" + " set ";
                sql = sql + "user_index = " + DatabaseUtils.sqlEscapeString(String.valueOf(user_Index)) + ", ";
                sql = sql + "date = " + DatabaseUtils.sqlEscapeString(String.valueOf(date)) + ", ";
                sql = sql + "send = '" + send_flag + "', ";
                sql = sql + "read = '" + read_flag + "', ";
                sql = sql + "type = '" + type + "', ";
                sql = sql + "is_image = '" + is_image + "', ";
                sql = sql + "content = " + DatabaseUtils.sqlEscapeString(content_data) + " ";
                sql = sql + "where _id = " + msg_Index;
            }

            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }

        db.close();
        return result;
    }

    /**
     * Removes every message whose user_index equals userId. It returns false only if the delete
     * throws, so deleting zero rows still returns true.
     */
    public final boolean deleteMessagesByUser(String userId) {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String sql = "DELETE FROM " + "t_msg" + " WHERE user_index = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId));
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }

        db.close();
        return result;
    }

    /**
     * Removes this user's messages whose _id is below messageId and keeps messageId itself. For
     * messageId 100, that user's rows 1 through 99 are removed and row 100 stays.
     */
    public final boolean deleteMessagesBefore(String userId, int messageId) {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String sql = "DELETE FROM " + "t_msg" + " WHERE user_index = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " AND _id < " + messageId;
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }

        db.close();
        return result;
    }

    /**
     * Writes globals.loginAccount into its settings row.
     */
    public final void saveLoginAccount() {
        this.saveSetting(this.loginAccountId);
    }

    /**
     * Replaces the row for id by deleting it and then inserting the current global value as text,
     * so repeated saves never collide on the primary key. Any exception from either statement is
     * swallowed.
     */
    public final void saveSetting(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String sql = "delete from " + this.userInfoTable + " WHERE _id = " + id + ";";
            db.execSQL(sql);
            sql = "insert into " + this.userInfoTable + "(_id, value) ";
            sql = sql + "values (" + id + ", '";
            if(id == this.notifyChatId) {
                sql = sql + String.valueOf(globals.notifyChat);
            } else if(id == this.notifyCallId) {
                sql = sql + String.valueOf(globals.notifyCall);
            } else if(id == this.pushTokenId) {
                // String settings double each single quote so that they fit inside the quoted
                // literal. A null string is saved as the text "null" by String.valueOf, and
                // loadSetting later reads that text back as is.
                sql = sql + String.valueOf(globals.pushToken).replace("'", "''");
            } else if(id == this.trueId) {
                // The trueId row always stores the literal true, whatever the globals hold.
                sql = sql + "true";
            } else if(id == this.loginAccountId) {
                sql = sql + String.valueOf(globals.loginAccount).replace("'", "''");
            } else if(id == this.deviceAccountId) {
                sql = sql + String.valueOf(globals.deviceAccount).replace("'", "''");
            } else if(id == this.notifyNewsId) {
                sql = sql + String.valueOf(globals.notifyNews);
            } else if(id == this.notifyEventId) {
                sql = sql + String.valueOf(globals.notifyEvent);
            } else if(id == this.notifyPromoId) {
                sql = sql + String.valueOf(globals.notifyPromo);
            } else if(id == this.notifySoundId) {
                sql = sql + String.valueOf(globals.notifySound);
            } else if(id == this.notifyVibrateId) {
                sql = sql + String.valueOf(globals.notifyVibrate);
            } else if(id == this.verifiedId) {
                sql = sql + String.valueOf(globals.isVerified);
            } else if(id == this.localeTagId) {
                sql = sql + String.valueOf(globals.localeTag).replace("'", "''");
            }

            // Closes the quoted literal opened after the id. An id that matches no branch above,
            // such as the reserved setting, is saved with an empty value.
            sql = sql + "');";
            db.execSQL(sql);
        } catch (Exception e) {

        }

        db.close();
    }

    /**
     * Returns false if this user and where pair already exists. The pair is the primary key, so the
     * same user reported under another where gets a row of its own.
     */
    public final boolean addUserReport(int user_Index, String where) {
        // The read and the insert share this one handle. The read-then-insert order is what turns
        // a duplicate into a false return instead of a primary key error.
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from " + this.userReportTable + " WHERE _id = " + user_Index + " AND _where = " + DatabaseUtils.sqlEscapeString(String.valueOf(where));
        Cursor recordSet = db.rawQuery(sql, null);
        if(recordSet.getCount() > 0) {
            recordSet.close();
            db.close();
            return false;
        } else {
            sql = "insert into " + this.userReportTable + "(_id, _where) ";
            sql = sql + "values (";
            sql = sql + user_Index + ", ";
            sql = sql + DatabaseUtils.sqlEscapeString(String.valueOf(where)) + ")";
            db.execSQL(sql);
            recordSet.close();
            db.close();
            return true;
        }
    }

    /**
     * Reads the device account row into globals. A false return means no row is stored yet.
     */
    public final boolean loadDeviceAccount() {
        return this.loadSetting(this.deviceAccountId);
    }

    /**
     * True when any confirmation row exists for this id, whatever its last index.
     */
    public final boolean hasChatConfirm(int alt_userId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select _id from " + this.chatConfirmTable + " WHERE _id = " + alt_userId;
        Cursor recordSet = db.rawQuery(sql, null);
        int count = recordSet.getCount();
        recordSet.close();
        db.close();
        return count <= 0 ? false : true;
    }

    public final void saveDeviceAccount() {
        this.saveSetting(this.deviceAccountId);
    }

    /**
     * Returns false if a row with this id and a last index of -1 already exists. Otherwise it
     * inserts one with -1 and returns true. The check does not match a row for the same id that
     * holds any other last index.
     */
    public final boolean addChatConfirm(int alt_userId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from " + this.chatConfirmTable + " WHERE _id = " + alt_userId + " AND _last_index = -1";
        Cursor recordSet = db.rawQuery(sql, null);
        if(recordSet.getCount() > 0) {
            recordSet.close();
            db.close();
            return false;
        } else {
            sql = "insert into " + this.chatConfirmTable + "(_id, _last_index) ";
            sql = sql + "values (";
            sql = sql + alt_userId + ",";
            sql = sql + "-1)";
            db.execSQL(sql);
            recordSet.close();
            db.close();
            return true;
        }
    }

    /**
     * Clears every stored setting; messages, reports and confirmations remain.
     */
    public final void resetSettings() {
        // A null where clause makes delete remove all rows of the table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(this.userInfoTable, null, null);
        db.close();
    }

    /**
     * Empties the message table. It returns false only if the delete throws.
     */
    public final boolean deleteAllMessages() {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String sql = "DELETE FROM " + "t_msg";
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
        }

        db.close();
        return result;
    }

    /**
     * SQLiteOpenHelper calls this when the database file is first created, and it builds the four
     * tables in order.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        this.createUserInfoTable(db);
        createMsgTable(db);
        this.createUserReportTable(db);
        this.createChatConfirmTable(db);
    }

    /**
     * Runs on every open and does nothing.
     */
    @Override
    public final void onOpen(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion <= 0) {
            this.createUserInfoTable(db);
            createMsgTable(db);
            this.createUserReportTable(db);
            this.createChatConfirmTable(db);
        }

    }
}
