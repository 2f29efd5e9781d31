/*
 * Inserts each given message through the repository on a background thread, one insert per message
 * with no enclosing transaction, and then returns true.
 */
package app.inapp.data;

import app.inapp.model.InAppMessage;

import android.os.AsyncTask;

public class InsertMessagesTask extends AsyncTask<InAppMessage,Void,Boolean> {
    public InAppRepository repository;

    public InsertMessagesTask(InAppRepository repository){
        this.repository=repository;
    }

    @Override
    public Boolean doInBackground(InAppMessage... inAppMessages) {
        for(InAppMessage msg : inAppMessages){
            repository.insert(msg);
        }
        return true;
    }
}
