/*
 * Stores traffic history in a SQLite database with two tables: per-app byte counts by day, and
 * snapshots of device-wide counters since boot. Daily rows are written in one transaction that
 * first deletes rows from before this month and rows of the same day, so each day holds only the
 * latest list. Reads return a day's list or the set of days present. Snapshot rows are appended
 * one at a time; they can be read back, trimmed to the current month, or have the newest removed.
 * Each method opens and closes its own database handle.
 */
package com.melnovio.netmaster.app.traffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrafficDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "traffic.db";
    /**
     * Any change to this number runs onUpgrade, which drops both tables along with their data.
     */
    private static final int DATABASE_VERSION = 5;

    // table
    private static final String TABLE_DAILY = "traffic_daily";
    private static final String TABLE_TOTAL = "traffic_total";

    // daily table fields
    private static final String FIELD_PACKAGE_NAME = "package_name";
    private static final String FIELD_BYTES = "bytes";
    private static final String FIELD_DATE = "date";

    // total table field
    private static final String FIELD_NET_TYPE = "net_type";
    private static final String FIELD_NET_STATE = "net_state";
    private static final String FIELD_TOTAL_TX_BYTES = "total_tx_bytes";
    private static final String FIELD_TOTAL_RX_BYTES = "total_rx_bytes";
    private static final String FIELD_MOBILE_TX_BYTES = "mobile_tx_bytes";
    private static final String FIELD_MOBILE_RX_BYTES = "mobile_rx_bytes";
    private static final String FIELD_BOOT_TIME = "boot_time";

    public TrafficDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 创建表结构
     */
    private void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS makes this statement harmless when the table is already there.
        String create = "CREATE TABLE IF NOT EXISTS " + TABLE_DAILY +
                "(id integer PRIMARY KEY autoincrement," +
                FIELD_PACKAGE_NAME + " varchar," +
                FIELD_BYTES + " integer," +
                FIELD_DATE + " integer)";

        db.execSQL(create);

        create = "CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL +
                "(id integer PRIMARY KEY autoincrement," +
                FIELD_NET_TYPE + " integer," +
                FIELD_NET_STATE + " varchar," +
                FIELD_TOTAL_TX_BYTES + " integer," +
                FIELD_TOTAL_RX_BYTES + " integer," +
                FIELD_MOBILE_TX_BYTES + " integer," +
                FIELD_MOBILE_RX_BYTES + " integer," +
                FIELD_BOOT_TIME + " integer," +
                FIELD_DATE + " integer)";

        db.execSQL(create);
    }

    /**
     * 清理该日期当天已有的记录
     */
    private void clearInvalidData(SQLiteDatabase db, Date date) {
        String whereClause = FIELD_DATE + ">=? and " + FIELD_DATE + "<=?";
        // Deletes every daily row whose date falls anywhere in that day, using the inclusive
        // bounds from getDayRange.
        int deleted = db.delete(TABLE_DAILY, whereClause, TrafficDatabase.getDayRange(date));
        Logger.logDebug("clear invalid data " + deleted);
    }

    /**
     * 清理本月1日之前的记录
     */
    private void clearOldDailyData(SQLiteDatabase db) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Keeps only the current month: on 15 March, everything dated before 1 March 00:00 local
        // time is removed.
        int deleted = db.delete(TABLE_DAILY, FIELD_DATE + "<?", new String[]{String.valueOf(calendar.getTimeInMillis())});
        Logger.logDebug("clear one month ago data " + deleted);
    }

    /**
     * 计算某天开始和结束的毫秒数
     *
     * @param date 要查询的日期
     * @return 返回查询日期的开始和结束时间
     */
    public static String[] getDayRange(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // Returns inclusive bounds as strings for query arguments, running from local midnight to
        // one millisecond before the next midnight, that is, the start plus 86,399,999.
        return new String[]{String.valueOf(start), String.valueOf(start + DateUtils.DAY_IN_MILLIS - 1)};
    }

    /**
     * 查询某天的流量使用统计
     *
     * @param date 要查询的日期
     */
    public List<AppTraffic> getDailyTraffic(Date date) {
        SQLiteDatabase db = getReadableDatabase();
        List<AppTraffic> apps = new ArrayList<AppTraffic>();

        // Rows come largest first. Each AppTraffic gets only its package name and bytes; the
        // label, icon and total bytes are left unset.
        Cursor cursor = db.query(TABLE_DAILY, null, FIELD_DATE + ">=? and " + FIELD_DATE + "<=?", getDayRange
                (date), null, null, FIELD_BYTES + " desc");
        // A day with no rows gives an empty list, not null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                AppTraffic app = new AppTraffic(cursor.getString(cursor.getColumnIndex(FIELD_PACKAGE_NAME)));
                app.setBytes(cursor.getLong(cursor.getColumnIndex(FIELD_BYTES)));
                apps.add(app);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return apps;
    }

    /**
     * 删除最后一条
     */
    public void deleteLastTotal() {
        SQLiteDatabase db = getWritableDatabase();
        String lastID = "select id from " + TABLE_TOTAL + " order by id desc limit 1";
        // The subquery picks the highest id, which is the latest insert since ids autoincrement.
        // On an empty table it yields null and nothing is deleted.
        String sql = "delete from " + TABLE_TOTAL + " where id = (" + lastID + ")";
        db.execSQL(sql);
        db.close();
    }

    /**
     * 记录开机之后的蜂窝和总的接收和发送字节数, 每次连接网络的时候记录信息和时间, 关机之前也记录
     */
    public void insertTotal(TrafficSnapshot snapshot) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_NET_TYPE, snapshot.getNetType());
        values.put(FIELD_NET_STATE, snapshot.getNetState());
        values.put(FIELD_TOTAL_RX_BYTES, snapshot.getTotalRxBytes());
        values.put(FIELD_TOTAL_TX_BYTES, snapshot.getTotalTxBytes());
        values.put(FIELD_MOBILE_RX_BYTES, snapshot.getMobileRxBytes());
        values.put(FIELD_MOBILE_TX_BYTES, snapshot.getMobileTxBytes());
        values.put(FIELD_BOOT_TIME, snapshot.getBootTime());
        // Stored in the date column, so clearOldTotalData trims by the snapshot's own time stamp.
        values.put(FIELD_DATE, snapshot.getTimeStamp());
        db.insert(TABLE_TOTAL, null, values);
        db.close();
    }

    /**
     * 保存某天的流量使用情况
     */
    public boolean saveDailyTraffic(List<AppTraffic> apps, Date date) {

        // Returning here also keeps that day's existing rows, since none of the deletes below run.
        if (apps == null || apps.isEmpty()) {
            Logger.logError("no traffic data to insert");
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();

        try {
            // The deletes and inserts form one unit: if any step throws, endTransaction in finally
            // rolls back and the day keeps its old rows.
            db.beginTransaction();
            // 清理本月之前的数据
            clearOldDailyData(db);
            // 清理当天已有的数据
            clearInvalidData(db, date);

            // 插入新数据
            for (AppTraffic app : apps) {
                ContentValues values = new ContentValues();
                values.put(FIELD_PACKAGE_NAME, app.getPackageName());
                values.put(FIELD_BYTES, app.getBytes());
                // The exact given time is stored, not midnight. Readers match on the whole-day
                // range, so any time within the day works.
                values.put(FIELD_DATE, date.getTime());
                db.insert(TABLE_DAILY, null, values);
            }

            db.setTransactionSuccessful();
            // Returning from the try still runs finally, where endTransaction commits because the
            // transaction was marked successful.
            return true;
        } catch (Exception e) {
            Logger.logError("db error: " + e.toString());
            AnalyticsManager.getInstance().reportDailyTraffic("DBException", e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
        return false;
    }

    /**
     * 获取所有的流量记录
     */
    public List<TrafficSnapshot> getTotalRecords() {
        List<TrafficSnapshot> totalRecords = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_TOTAL, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                TrafficSnapshot snapshot = new TrafficSnapshot(cursor.getInt(cursor.getColumnIndex(FIELD_NET_TYPE)),
                        cursor.getString(cursor.getColumnIndex(FIELD_NET_STATE)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_TOTAL_RX_BYTES)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_TOTAL_TX_BYTES)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_MOBILE_RX_BYTES)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_MOBILE_TX_BYTES)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_BOOT_TIME)),
                        cursor.getLong(cursor.getColumnIndex(FIELD_DATE)));
                totalRecords.add(snapshot);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return totalRecords;
    }

    /**
     * 清理本月1日之前的历史数据
     */
    public void clearOldTotalData() {
        SQLiteDatabase db = getWritableDatabase();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Uses the same cutoff as clearOldDailyData, the first of this month at midnight, but
        // applies it to the snapshot table.
        int deleted = db.delete(TABLE_TOTAL, FIELD_DATE + "<?", new String[]{String.valueOf(calendar.getTimeInMillis())});
        db.close();
        Logger.logDebug("clear one month ago total data " + deleted);
    }

    /**
     * 获取数据库有使用记录的日期
     *
     * @return 日期列表
     */
    public List<Date> getRecordedDates() {
        SQLiteDatabase db = getReadableDatabase();
        List<Date> dates = new ArrayList<>();
        // Rows come newest first. Each date is cut to local midnight and added only once, so
        // several rows on one day give one entry and the list stays in descending day order.
        Cursor cursor = db.query(TABLE_DAILY, null, null, null, null, null, FIELD_DATE + " desc");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(FIELD_DATE)));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date d = calendar.getTime();
                if (!dates.contains(d)) {
                    dates.add(d);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return dates;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logLocation();
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logLocation();
        // The tables are dropped rather than migrated, so all stored traffic history is lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAILY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTAL);
        createTables(db);
    }
}
