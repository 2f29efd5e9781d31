/*
 * Stores in-app messages in the SQLite table and reads them back. insert flattens one InAppMessage
 * into a ContentValues row, and getMessages walks every row through a MessageCursor that rebuilds
 * each message. One shared instance, created lazily by getInstance, holds the open writable
 * database that the background tasks in this package also use directly.
 */
package app.inapp.data;

import app.inapp.model.InAppMessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InAppRepository {
    public static InAppRepository instance;
    public SQLiteDatabase database;
    public MessageCursor messageCursor;

    /**
     * Creates the repository on the first call and returns that same object afterwards. Only the
     * first caller's context is used to build the database helper; later context arguments are
     * ignored.
     */
    public static InAppRepository getInstance(Context context) {
        if (instance == null) {
            instance = new InAppRepository(context);
        }
        return instance;
    }

    /**
     * Opens the writable database at once, creating the file and table on first use, so
     * constructing the repository does disk work.
     */
    public InAppRepository(Context context) {
        database = new InAppDbHelper(context).getWritableDatabase();
    }

    /**
     * Writes one row per call. The title, body, both buttons, image and close settings must all be
     * non-null, because each of their fields is read without a check. rightButton goes into the
     * Primary columns, leftButton into the Secondary columns and position into MsgColor;
     * MessageCursor reads them back with the same mapping.
     */
    public void insert(InAppMessage message) {
        ContentValues values = new ContentValues();
        values.put("MsgId", message.uuid.toString());
        values.put("MsgType", message.layout.getValue());
        values.put("MsgColor", message.position);
        // Expiry is stored as epoch milliseconds from Date.getTime, which MessageCursor turns back
        // into a Date.
        values.put("MsgEndDate", message.getExpiresAt().getTime());
        values.put("MsgVisibility", message.getDismissible());
        values.put("MsgDelay", message.timeoutMillis);
        values.put("MsgTitle", message.title.text);
        values.put("MsgTitleVisibility", message.title.visible);
        values.put("MsgTitleColor", message.title.color);
        values.put("MsgTitleAvailable", message.title.present);
        values.put("MsgDescription", message.body.text);
        values.put("MsgDescriptionVisibility", message.body.visible);
        values.put("MsgDescriptionColor", message.body.color);
        values.put("MsgDescriptionAvailable", message.body.present);
        values.put("MsgPrimaryBtnText", message.rightButton.text);
        values.put("MsgPrimaryBtnVisibility", message.rightButton.visible);
        values.put("MsgPrimaryBtnTextColor", message.rightButton.textColor);
        values.put("MsgPrimaryBtnBackgroundColor", message.rightButton.backgroundColor);
        values.put("MsgPrimaryBtnAction", message.rightButton.contentDescription);
        values.put("MsgPrimaryBtnAvailable", message.rightButton.present);
        values.put("MsgSecondaryBtnText", message.leftButton.text);
        values.put("MsgSecondaryBtnVisibility", message.leftButton.visible);
        values.put("MsgSecondaryBtnTextColor", message.leftButton.textColor);
        values.put("MsgSecondaryBtnBackgroundColor", message.leftButton.backgroundColor);
        values.put("MsgSecondaryBtnAction", message.leftButton.contentDescription);
        values.put("MsgSecondaryBtnAvailable", message.leftButton.present);
        values.put("MsgImageUrl", message.image.getUrl());
        values.put("MsgImageAction", message.image.getLink());
        values.put("MsgImageVisibility", message.image.present);
        // The close type is stored as its toString text, and MessageCursor later passes that text
        // to CloseType.valueOf.
        values.put("MsgCloseBtnType",message.closeSettings.type.toString());
        values.put("MsgCloseBtnClose",message.closeSettings.color);

        Log.d("Repository", "getContentValues: " + values.get("MsgImageVisibility"));
        database.insert("InAppTable", null, values);
    }

    /**
     * Returns null, not an empty list, when the table has no rows, so callers must handle both
     * cases. Rows arrive in the query's default order because no ORDER BY is given.
     */
    public List<InAppMessage> getMessages() {
        List<InAppMessage> messages = new ArrayList<>();
        // Passing null for every clause selects all columns of all rows. The cursor is kept in a
        // field but is closed before this method returns.
        messageCursor = new MessageCursor(database.query("InAppTable", null, null, null, null, null, null));
        try {
            if (!messageCursor.moveToFirst()) {
                return null;
            }
            while (!messageCursor.isAfterLast()) {
                Log.d("Repository", "getInApp: ");
                messages.add(messageCursor.getMessage());
                messageCursor.moveToNext();
            }
        } finally {
            // The finally block also closes the cursor on the empty-table return and when
            // getMessage throws, for example on an unknown close type.
            messageCursor.close();
        }
        return messages;
    }
}
