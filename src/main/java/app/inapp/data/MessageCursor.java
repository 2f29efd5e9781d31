/*
 * Wraps a query cursor over the in-app table and turns the row it currently points at into an
 * InAppMessage. Each column is found by name, so the names must match those created by
 * InAppDbHelper and written by InAppRepository.insert. The caller positions and closes the cursor;
 * getMessage only reads the current row.
 */
package app.inapp.data;

import app.inapp.model.ButtonConfig;
import app.inapp.model.CloseConfig;
import app.inapp.model.CloseType;
import app.inapp.model.ImageConfig;
import app.inapp.model.InAppMessage;
import app.inapp.model.TextConfig;
import app.inapp.type.DisplayType;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.UUID;

public class MessageCursor extends CursorWrapper {

    public MessageCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * The cursor must already sit on a valid row, for example after moveToFirst has returned true.
     * getColumnIndex returns -1 for an unknown name, and the getter then fails.
     */
    public InAppMessage getMessage(){

        // the id is parsed but not stored on the message
        UUID.fromString(getString(getColumnIndex("MsgId")));
        // Position is read from the MsgColor column because that is where insert wrote it.
        int position =getInt(getColumnIndex("MsgColor"));
        int layout= getInt(getColumnIndex("MsgType"));
        Date expiresAt = new Date( getLong(getColumnIndex("MsgEndDate")));
        // insert wrote booleans as 1 or 0, so only an exact 1 is read as true.
        boolean dismissible= getInt(getColumnIndex("MsgVisibility")) == 1;
        long timeoutMillis = getLong(getColumnIndex("MsgDelay"));

        TextConfig title= new TextConfig();
        title.text = getString(getColumnIndex("MsgTitle"));
        title.color = getInt(getColumnIndex("MsgTitleColor"));
        title.visible= getInt(getColumnIndex("MsgTitleVisibility")) == 1;
        title.present= getInt(getColumnIndex("MsgTitleAvailable")) == 1;

        TextConfig content = new TextConfig();
        content.text = getString(getColumnIndex("MsgDescription"));
        content.color = getInt(getColumnIndex("MsgDescriptionColor"));
        content.visible= getInt(getColumnIndex("MsgDescriptionVisibility"))== 1;
        content.present= getInt(getColumnIndex("MsgDescriptionAvailable"))== 1;

        // Primary columns fill the right button and Secondary columns fill the left, the same
        // pairing insert uses. contentDescription comes from the Action column.
        ButtonConfig buttonRight = new ButtonConfig();
        buttonRight.text = getString(getColumnIndex("MsgPrimaryBtnText"));
        buttonRight.visible = getInt(getColumnIndex("MsgPrimaryBtnVisibility")) == 1;
        buttonRight.contentDescription = getString(getColumnIndex("MsgPrimaryBtnAction"));
        buttonRight.textColor= getInt(getColumnIndex("MsgPrimaryBtnTextColor"));
        buttonRight.backgroundColor= getInt(getColumnIndex("MsgPrimaryBtnBackgroundColor"));
        buttonRight.present = getInt(getColumnIndex("MsgPrimaryBtnAvailable")) == 1;

        ButtonConfig buttonLeft = new ButtonConfig();
        buttonLeft.text = getString(getColumnIndex("MsgSecondaryBtnText"));
        buttonLeft.visible= getInt(getColumnIndex("MsgSecondaryBtnVisibility")) == 1;
        buttonLeft.contentDescription= getString(getColumnIndex("MsgSecondaryBtnAction"));
        buttonLeft.textColor= getInt(getColumnIndex("MsgSecondaryBtnTextColor"));
        buttonLeft.backgroundColor= getInt(getColumnIndex("MsgSecondaryBtnBackgroundColor"));
        buttonLeft.present = getInt(getColumnIndex("MsgSecondaryBtnAvailable")) == 1;

        ImageConfig image= new ImageConfig();
        image.url = getString(getColumnIndex("MsgImageUrl"));
        image.present = getInt(getColumnIndex("MsgImageVisibility")) == 1;
        image.link = getString(getColumnIndex("MsgImageAction"));


        CloseConfig closeSettings= new CloseConfig();
        // valueOf throws IllegalArgumentException when the stored text is not an exact constant
        // name, and NullPointerException when it is null. Either exception escapes getMessage and
        // ends the whole load.
        closeSettings.type= CloseType.valueOf(getString(getColumnIndex("MsgCloseBtnType")));
        closeSettings.color=getInt(getColumnIndex("MsgCloseBtnClose"));

        // Maps the stored layout integer back to the DisplayType whose value field equals it; a
        // stored 2 selects the constant whose value is 2. A number that matches no constant leaves
        // the layout null instead of throwing.
        DisplayType type=null;
        for (DisplayType value: DisplayType.values()){
            if (value.value==layout){
                type= value;
                break;
            }
        }
        // The message is assembled only after every column has been read, so a failed read above
        // never yields a partly filled message.
        InAppMessage msg = new InAppMessage();
        msg.rightButton = buttonRight;
        msg.leftButton = buttonLeft;
        msg.body = content;
        msg.image = image;
        msg.expiresAt = expiresAt;
        msg.title = title;
        msg.layout = type;
        msg.dismissible = dismissible;
        msg.timeoutMillis = timeoutMillis;
        msg.position = position;
        msg.closeSettings = closeSettings;

        return msg;
    }
}
