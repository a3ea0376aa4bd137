/*
 * Maps credit card records to an SQLCipher table: it gives the table name and creation statement
 * to the Table base class and converts between CreditCardInfo objects and rows. Cards are added
 * one at a time, read back newest first, marked as chosen through the credit_card_selected flag,
 * and deleted by pan hash or all at once. Each method takes the open database from its caller and
 * keeps no reference to it.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CardInfoTable extends Table {

    private static final String TABLE_NAME = "card_info_table";

    public static final String PAN_HASH = "pan_hash";
    public static final String MASKED_CREDIT_CARD_NR = "masked_credit_card_nr";
    public static final String CREDIT_CARD_TYPE = "credit_card_type";
    public static final String CREDIT_CARD_NAME = "credit_card_name";
    public static final String CREDIT_CARD_VALID_DATE = "credit_card_valid_date";
    public static final String PAN_HASH_CREATED_DATE = "pan_hash_created_date";
    public static final String CREDIT_CARD_SELECTED = "credit_card_selected";

    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    public CardInfoTable() {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationStatement() {
        // Columns in order: auto id, pan hash, masked number, type, valid date, pan hash creation
        // date, selected flag as INTEGER, and name. IF NOT EXISTS makes running the statement
        // twice harmless.
        String  creditCardQuery = "";
        creditCardQuery += "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (";
        creditCardQuery += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        creditCardQuery += PAN_HASH +" TEXT,";
        creditCardQuery += MASKED_CREDIT_CARD_NR +" TEXT,";
        creditCardQuery += CREDIT_CARD_TYPE +" TEXT,";
        creditCardQuery += CREDIT_CARD_VALID_DATE +" TEXT,";
        creditCardQuery += PAN_HASH_CREATED_DATE +" TEXT,";
        creditCardQuery += CREDIT_CARD_SELECTED +" INTEGER, ";
        creditCardQuery += CREDIT_CARD_NAME +" TEXT);";
        return creditCardQuery;
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase database) {
    }

    public void addCard(CreditCardInfo creditCardInfo, SQLiteDatabase database){

        // A null card is ignored and nothing is inserted.
        if (creditCardInfo != null){
            ContentValues cv = new ContentValues();
            cv.put(PAN_HASH, creditCardInfo.getPanHash());
            cv.put(MASKED_CREDIT_CARD_NR, creditCardInfo.getCreditCardMaskedNumber());
            cv.put(CREDIT_CARD_TYPE, creditCardInfo.getCreditCardType());
            cv.put(CREDIT_CARD_VALID_DATE, creditCardInfo.getCreditCardValidDate());
            cv.put(PAN_HASH_CREATED_DATE, creditCardInfo.getPanHashCreateDate());
            // The boolean is stored as 1 or 0, and the readers below treat any value above 0 as
            // selected.
            cv.put(CREDIT_CARD_SELECTED, creditCardInfo.isActive() ? 1 : 0);
            cv.put(CREDIT_CARD_NAME, creditCardInfo.getName());
            database.insert(TABLE_NAME, null, cv);
        }
    }

    public ArrayList<CreditCardInfo> getAllCards(SQLiteDatabase database){
        // Newest first by descending auto id. Column positions are looked up by name for each row,
        // so the column order in the schema does not matter here.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC", null);
        ArrayList<CreditCardInfo> listCreditCard = new ArrayList<CreditCardInfo>();

        if (cursor != null) {
            // move to first row
            if (cursor.moveToFirst()) {
                do {
                    CreditCardInfo creditCardInfo = new CreditCardInfo();
                    creditCardInfo.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
                    creditCardInfo.setCreditCardMaskedNumber(cursor.getString(cursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));

                    creditCardInfo.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
                    creditCardInfo.setCreditCardValidDate(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
                    creditCardInfo.setPanHashCreateDate(cursor.getString(cursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
                    creditCardInfo.setActive(cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED))>0);
                    creditCardInfo.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));

                    listCreditCard.add(creditCardInfo);
                } while (cursor.moveToNext());
            }
            // close cursor
            cursor.close();
        }
        return listCreditCard;
    }
    /**
     * Scans every row newest first and overwrites the result on each selected one, so with several
     * selected rows it returns the oldest. If rows 3 and 1 are both selected, row 3 is read first
     * and row 1 last, so row 1 is returned. Returns null when no row is selected.
     */
    public CreditCardInfo getActiveCard(SQLiteDatabase database){
        CreditCardInfo creditCardInfo = null;
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    boolean isActive = cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED)) > 0;

                    if (isActive) {
                        creditCardInfo = new CreditCardInfo();
                        creditCardInfo.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
                        creditCardInfo.setCreditCardMaskedNumber(cursor.getString(cursor.getColumnIndex(MASKED_CREDIT_CARD_NR)));
                        creditCardInfo.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
                        creditCardInfo.setCreditCardValidDate(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_VALID_DATE)));
                        creditCardInfo.setPanHashCreateDate(cursor.getString(cursor.getColumnIndex(PAN_HASH_CREATED_DATE)));
                        creditCardInfo.setActive(isActive);
                        creditCardInfo.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return creditCardInfo;
    }

    /**
     * Needs a non-null card. Clears the flag on every row first, so at most the rows matching this
     * pan hash end up selected.
     */
    public void setActiveCard(CreditCardInfo creditCardInfo, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put(CREDIT_CARD_SELECTED, 0);
        database.update(TABLE_NAME, values, null, null);

        // With a null pan hash the method stops after the reset, leaving no card selected. A card
        // whose isActive is false also leaves none selected.
        if (creditCardInfo.getPanHash() != null) {
            values = new ContentValues();
            values.put(CREDIT_CARD_SELECTED, creditCardInfo.isActive() ? 1 : 0);

            database.update(TABLE_NAME, values, PAN_HASH + "=?", new String[]{creditCardInfo.getPanHash()});
        }
    }
    public void removeAllCards(SQLiteDatabase database) {
        // A where clause of "1" matches every row, so the returned count is the number of cards
        // removed.
        int rowsDeleted = database.delete(TABLE_NAME, "1", null);

        if (debug) {
            Log.d("CardInfoTable", "Nr of credit cards removed: " + rowsDeleted);
        }
    }
    public void removeCard(String panHash, SQLiteDatabase database){
        // Removes every row with this pan hash, so duplicates are all deleted.
        int rowsDeleted = database.delete(TABLE_NAME, PAN_HASH + "=?", new String[]{panHash});

        if (debug) {
            Log.d("CardInfoTable", "Nr of credit cards removed: " + rowsDeleted);
        }
    }

}
