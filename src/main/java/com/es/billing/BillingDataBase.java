/*
 * Stores purchases awaiting server verification in one SQLite table keyed by order id, with the
 * owning user id on each row. getUnVerifiedPurchase reads one user's rows back oldest first, and
 * deleteOrder removes a row by order id once it is settled.
 */
package com.es.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Purchases that still wait for server verification, kept per user until deleteOrder removes them.
 */
public class BillingDataBase extends SQLiteOpenHelper {
    private static final String DB_NAME = "billing.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which currently changes
     * nothing.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "unverified_purchase";

    /**
     * A plain holder for one row; userId is left out because reads are already filtered by it.
     */
    public static class BillingRecord {
        public String purchaseData;
        public String signature;
        public String orderId;
    }

    public BillingDataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // orderId is the primary key, so a second insert with the same order id is rejected rather
        // than stored twice; userId is NOT NULL because every read filters on it.
        db.execSQL("CREATE TABLE " + TABLE + " (orderId TEXT PRIMARY KEY, userId TEXT NOT NULL,"
                + " purchaseData TEXT, signature TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists. Rows are never dropped here: they are purchases not yet verified.
    }

    /**
     * Oldest first. Empty when the user has none.
     */
    public ArrayList<BillingRecord> getUnVerifiedPurchase(String userId) {
        ArrayList<BillingRecord> records = new ArrayList<>();
        // Ordering by rowid gives insertion order; try-with-resources closes the cursor even if
        // reading a row throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"purchaseData", "signature", "orderId"}, "userId = ?",
                new String[]{userId}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                BillingRecord record = new BillingRecord();
                // Column indexes follow the projection above: 0 purchaseData, 1 signature, 2
                // orderId.
                record.purchaseData = cursor.getString(0);
                record.signature = cursor.getString(1);
                record.orderId = cursor.getString(2);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Deletes by order id alone, whatever the user; an unknown id deletes nothing.
     */
    public void deleteOrder(String orderId) {
        getWritableDatabase().delete(TABLE, "orderId = ?", new String[]{orderId});
    }
}
