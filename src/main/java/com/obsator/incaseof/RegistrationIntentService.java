/*
 * Runs on an IntentService worker to request the Firebase messaging token and read the FCMTOKEN
 * column from the first row of the CGSettings table. The column cipher on CgDatabase is created
 * first if no instance exists, then the incident database is opened writable, queried and closed.
 */
package com.obsator.incaseof;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.FirebaseMessaging;

import app.incaseof.support.IncidentDatabaseHelper;

public class RegistrationIntentService extends IntentService {

    public static final int DEFAULT_VALUE = 0 ;

    public RegistrationIntentService() {
        super(null);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        try {
            // A string literal is interned, so every block in the process that locks this same
            // literal shares one lock with this one.
            synchronized ("RegistrationIntentService") {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(  task ->
                        {
                        }
                );

                // The shared cipher is built only once, when no instance exists yet, and always
                // before the database helper is created.
                if (CgDatabase.cipher == null) CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);
                IncidentDatabaseHelper databaseHelper = new IncidentDatabaseHelper(this);
                SQLiteDatabase db = databaseHelper.getWritableDatabase();

                Cursor cursor = db.query("CGSettings",
                        new String[]{"FCMTOKEN"},
                        null,
                        null, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {

                        String fcmToken = cursor.getString(0);

                    }
                }

                // Any exception raised in the block, including from these closes, is caught below
                // and only printed.
                cursor.close();
                databaseHelper.close();
                db.close();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
