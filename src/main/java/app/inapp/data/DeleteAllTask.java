/*
 * Deletes every row of the in-app message table on a background thread, using the repository's
 * shared database, and then returns true.
 */
package app.inapp.data;

import android.os.AsyncTask;

public class DeleteAllTask extends AsyncTask<Void, Void, Boolean> {
    public InAppRepository repository;

    public DeleteAllTask(InAppRepository repository) {
        this.repository = repository;
    }
    @Override
    public Boolean doInBackground(Void... voids) {
        repository.database.delete("InAppTable", null, null);
        return true;
    }
}
