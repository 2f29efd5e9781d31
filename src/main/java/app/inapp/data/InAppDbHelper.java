/*
 * Opens or creates the SQLite database that stores in-app messages and defines its single table.
 * InAppRepository writes that table and MessageCursor reads it, both by column name.
 */
package app.inapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class InAppDbHelper extends SQLiteOpenHelper {
    private final static  String DB_NAME="inAppDb";
    /**
     * SQLiteOpenHelper calls onCreate only when no database exists yet, and calls onUpgrade only
     * when this number rises above the version stored in the file.
     */
    private final static  int    DB_VERSION=1;

    public InAppDbHelper(@Nullable Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column after _id is declared without a type, so SQLite gives it no affinity and
        // keeps whatever storage class insert supplied. Booleans are bound as integers 1 or 0.
        // These names must match the ContentValues keys in InAppRepository.insert and the lookups
        // in MessageCursor.getMessage character for character.
        db.execSQL(
                "create table " + "InAppTable" + " ( "
                        + "_id" + " integer primary key autoincrement, "
                        + "MsgId" + ", "
                        + "MsgType" + ", "
                        + "MsgColor" + ", "
                        + "MsgEndDate" + ", "
                        + "MsgVisibility" + ", "
                        + "MsgDelay"+", "
                        + "MsgTitle"+ ", "
                        + "MsgTitleColor" + ", "
                        + "MsgTitleVisibility"+ ", "
                        + "MsgTitleAvailable" + ", "
                        + "MsgDescription"+", "
                        + "MsgDescriptionColor"+", "
                        + "MsgDescriptionVisibility"+", "
                        + "MsgDescriptionAvailable"+", "
                        + "MsgPrimaryBtnText"+", "
                        + "MsgPrimaryBtnTextColor" + ", "
                        + "MsgPrimaryBtnBackgroundColor" + ", "
                        + "MsgPrimaryBtnVisibility"+", "
                        + "MsgPrimaryBtnAction" + ", "
                        + "MsgPrimaryBtnAvailable" + ", "
                        + "MsgSecondaryBtnText" + ", "
                        + "MsgSecondaryBtnTextColor" + ", "
                        + "MsgSecondaryBtnBackgroundColor" + ", "
                        + "MsgSecondaryBtnVisibility" + ", "
                        + "MsgSecondaryBtnAction" + ", "
                        + "MsgSecondaryBtnAvailable" + ", "
                        + "MsgImageUrl" + ", "
                        + "MsgImageAction" + ", "
                        + "MsgImageVisibility" + ","
                        + "MsgCloseBtnType"+ ","
                        + "MsgCloseBtnClose"
                        + " ) "
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
