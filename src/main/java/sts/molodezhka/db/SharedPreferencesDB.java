/*
 * Caches JSON strings per table name in a private preferences file, storing beside each value a
 * table name plus _updated key with the write time in milliseconds. Reads run synchronously and
 * check that age; writes go through UpdateAsyncTask, which builds the same file name.
 */
package sts.molodezhka.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;

public class SharedPreferencesDB {

    public final static String TABLE_PROJECTS="projects1";
    public final static int dbVersion=1;
    public static final String _UPDATED="_updated";

    // /обртить внимани на null можно вместо него отдавать ""
    public static String getTable(String table,Integer maxAgeMillis){

        Context ctx=MolodezhkaApplication.context;
        String name=ctx.getString(R.string.app_id)+"typed_application.db";
        SharedPreferences db=ctx.getSharedPreferences(name,Context.MODE_PRIVATE);
        String result=null;
        String _updated=db.getString(table+_UPDATED,null);

        // With no timestamp stored the result is null, even if a value exists under the table key.
        if(_updated!=null){
            Long updated=Long.parseLong(_updated);
            Long now=Calendar.getInstance().getTimeInMillis();

            // A limit of 0 never expires. Example: stored at 1000 and read at 61000 with a limit
            // of 60000 gives 60000 >= 60000, so the entry counts as stale and null is returned.
            if(	now-updated>=maxAgeMillis && maxAgeMillis != 0 ){
                Log.d("CACHE_PREFS","OLD_CACHE_FOR "+table+" "+maxAgeMillis);
            }
            else{
                Log.d("CACHE_PREFS","GET_CACHE_FOR "+table+" "+maxAgeMillis);
                result=db.getString(table,null);
            }
        }
        else{ Log.d("CACHE_PREFS","NO_CACHE "+table+" "+maxAgeMillis);}

        return result;
    }

    public static String getTable(String table){
        return getTable(table,0);
    }

    public static void updateTable(String table,String json){
        updateTable(table, json, String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    public static void updateTable(String table,String json,String _updated){
        // The write finishes later on a background thread, so a getTable call right after may
        // still return the previous value.
        new UpdateAsyncTask(table, json, _updated).execute();
    }

    public static void updateProjects(String json){
        updateTable(TABLE_PROJECTS, json);
    }


}
