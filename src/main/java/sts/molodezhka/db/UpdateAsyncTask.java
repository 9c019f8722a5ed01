/*
 * Writes one table's JSON and its timestamp off the main thread into the preferences file that
 * SharedPreferencesDB reads.
 */
package sts.molodezhka.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;

class UpdateAsyncTask extends AsyncTask<Void, Void, Void> {

    String table;
    String json;
    String _updated;

    public UpdateAsyncTask(String table, String json, String _updated){
        this.table=table;
        this.json=json;
        this._updated=_updated;
    }


    @Override
    protected Void doInBackground(Void... params) {

        Context cnx=MolodezhkaApplication.context;
        // Must build the same file name as SharedPreferencesDB.getTable, or the cache is never
        // found.
        String name=cnx.getString(R.string.app_id)+"typed_application.db";


        SharedPreferences db=cnx.getSharedPreferences(name,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=db.edit();

        editor.putString(table,json);

        editor.putString(table+SharedPreferencesDB._UPDATED, _updated);
        // One commit stores value and timestamp together; its blocking write is acceptable here on
        // the worker thread.
        editor.commit();
        Log.d("CACHE_PREFS","PUT_CACHE "+table+" "+_updated);
        return null;

    }

}
