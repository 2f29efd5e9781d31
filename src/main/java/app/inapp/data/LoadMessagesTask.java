/*
 * Loads every stored in-app message through the repository in doInBackground. The result is null
 * rather than empty when the table has no rows, and the callback is handed to the
 * AsyncCallbackTask constructor.
 */
package app.inapp.data;

import app.common.async.AsyncCallbackTask;
import app.inapp.model.InAppMessage;

import java.util.List;

public class LoadMessagesTask extends AsyncCallbackTask<Void,Void,List<InAppMessage>> {
    public InAppRepository repository;

    public LoadMessagesTask(InAppRepository repository, AsyncCallbackTask.Callback<List<InAppMessage>> callback){
        super(callback);
        this.repository=repository;
    }

    @Override
    public List<InAppMessage> doInBackground(Void... voids) {
        return repository.getMessages();
    }
}
