/*
 * Submits saved incident reports to the backend and clears them locally once the server confirms.
 * A SubmitTask posts a JSON body off the main thread, stores the report date, and returns the
 * response text or a fixed error message. On the main thread, a response containing "generated"
 * leads to deleting the CGIRWAITING rows for that date and showing a success dialog; any other
 * result is ignored silently.
 */
package app.incaseof.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obsator.incaseof.CgDatabase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ReportSubmitter
{
    public Context context;
    public String summary = "";

    public ReportSubmitter(Context context)
    {
        this.context = context;
    }

    public class SubmitTask extends AsyncTask<String,Void,String>
    {
        /**
         * Set in doInBackground from the third parameter and read in onPostExecute; AsyncTask
         * makes the write visible to the main thread.
         */
        public String reportDate = "";

        @Override
        public String doInBackground(String... params)
        {
            String postUrl = params[0];
            String postData = params[1];
            // execute must get three strings: the path, the JSON body and the report date. This
            // line sits outside the try, so fewer parameters would throw.
            reportDate = params[2];
            StringBuilder result = new StringBuilder();
            URL url;
            HttpURLConnection urlConnection;
            DataOutputStream printout;
            InputStream instream;
            BufferedReader bufferedReader;
            String line;
            int responseLength = 0;
            String responsetext = "";

            try {
                url = new URL(Backend.url(postUrl));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty ("Accept","application/json");
                urlConnection.setRequestProperty ("Content-Length", Integer.toString( postData.getBytes().length ));
                urlConnection.setRequestProperty ("Content-Language", "en-US");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                printout = new DataOutputStream(urlConnection.getOutputStream ());
                printout.write(postData.getBytes());
                printout.flush();
                printout.close();

                // For an HTTP error status getInputStream throws, so the request ends in the
                // IOException branch with its message.
                urlConnection.getResponseCode();
                instream = urlConnection.getInputStream();
                if (instream != null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(instream));
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                        responseLength += line.getBytes().length;
                    }  //responseLength = accumulated length of server response

                    responsetext = Integer.toString(responseLength);
                    bufferedReader.close();
                    instream.close();
                    responsetext = result.toString();
                }
            } catch (EOFException ee) {
                ee.getMessage();
                // None of the error messages contains "generated", so a failed submission deletes
                // nothing and shows no dialog.
                responsetext  = "Unable to retrieve all the contents. Please check your network connection.";
            } catch (IOException ioe) {
                ioe.getMessage();
                ioe.printStackTrace();
                responsetext  = "Unable to retrieve web page. URL may be invalid.";
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
                responsetext  = "Something went wrong, fix it...";
            }
            return responsetext;
        }

        @Override
        public void onPostExecute(String result) {
            //result is server response text
            if(result.contains("generated")) {
                // The shared cipher is built only when none exists yet, before the database helper
                // is opened.
                if (CgDatabase.cipher == null) {
                    CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(context, 1);
                }
                SQLiteOpenHelper helper = new IncidentDatabaseHelper(context);
                SQLiteDatabase database = helper.getWritableDatabase();
                // remove the submitted reports of this date
                if (reportDate != null) {
                    // Deletes every waiting report whose IRDATE equals the submitted date; a null
                    // date deletes nothing.
                    database.delete("CGIRWAITING", "IRDATE=?", new String[]{reportDate});
                }
                helper.close();
                database.close();
                // The OK button only dismisses the dialog; the builder needs a context able to
                // show a dialog, such as an Activity.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
                builder.setTitle("Successfully Submitted");
                builder.setMessage("All saved reports have been successfully submitted.");
                builder.setPositiveButton(android.R.string.ok, new DismissDialogListener(this));
                builder.show();
            }
        }
    }
}
