/*
 * Fetches banner content from the backend for banners queued in the local CGBANNER table.
 * sendPendingBanners does nothing while any banner has status D. Otherwise it marks each status W
 * banner as D and starts one BannerFetchTask for it, posting the OS, the banner GUID and the
 * screen width. The task posts form data on a background thread and returns the response text,
 * setting that banner back to W if the connection fails. On the main thread it parses the reply as
 * XML and stores the banner's action, HTML, decoded image, size and colours with status A.
 */
package app.incaseof.support;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.obsator.incaseof.CgDatabase;
import com.obsator.incaseof.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class BannerLoader {
    public MainActivity activity;
    /**
     * Shared by all fetch tasks: each onPostExecute overwrites it with the GUID found in its
     * reply, so it holds whichever one was parsed last.
     */
    public String bannerGuid = "";

    public BannerLoader(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Runs with three strings: the path given to Backend.url, the form-encoded body, and the
     * banner GUID, which is used only to reset the row on failure.
     */
    public class BannerFetchTask extends AsyncTask<String,Void,String>{
        @Override
        @SuppressLint("NewApi")
        public String doInBackground(String... params) {
            String postUrl = params[0];
            String postData = params[1];
            StringBuilder result = new StringBuilder();
            URL url;
            HttpURLConnection urlConnection = null;
            DataOutputStream printout;
            InputStream instream;
            BufferedReader bufferedReader;
            String line;
            int responseLength=0;
            // Returned unchanged when the request fails; onPostExecute then gets a SAXException
            // parsing this plain text, so nothing is saved.
            String responsetext = "Unable to retrieve web page. URL may be invalid.";
            try {
                url = new URL(Backend.url(postUrl));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                urlConnection.setRequestProperty ("Content-Length", Integer.toString( postData.getBytes().length ));
                urlConnection.setRequestProperty ("Content-Language", "en-US");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body has to be written and the stream closed before getInputStream, which
                // sends the request and waits for the reply.
                printout = new DataOutputStream(urlConnection.getOutputStream ());
                printout.writeBytes(postData);
                printout.flush();
                printout.close();
                instream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(instream));
                // readLine drops line breaks, so a multi-line reply becomes one string and a
                // Base64 graphic split over lines is joined back together.
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                    responseLength += line.getBytes().length;
                }  //responseLength = accumulated length of server response

                bufferedReader.close();
                responsetext = result.toString();
            } catch (IOException ioe) {
                // the banner waits again, so the next check-in fetches it and the D check blocks no later banner
                CgDatabase db = new CgDatabase(activity);
                db.open();
                db.db.execSQL("update CGBANNER set STATUS = ? where BANNERGUID = ?", new String[]{"W", params[2]});
                db.close();
            } finally {
                // Runs on success and failure alike, releasing the connection.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return responsetext;
        }

        @Override
        public void onPostExecute(String result) {
            // Stays a one-byte array holding 0 when the reply has no Graphic element.
            byte[] decodedString = {0};
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder db;
                db = dbf.newDocumentBuilder();
                Document doc;
                doc = db.parse(new ByteArrayInputStream(result.getBytes()));

                CgDatabase db2 = new CgDatabase(activity);
                db2.open();

                String graphic = "";
                String action = "";
                String muteColor = "";
                String textColor = "";
                String type = "";
                String htmlcontent = "";
                Integer height=0, width=0;

                // In this loop and each one after it, only the last matching element counts: with
                // two CGBanner elements, the second one's upper-cased GUID is kept. Each CGBanner
                // must carry a BannerGUID attribute.
                NodeList nl1 = doc.getElementsByTagName("CGBanner");
                if (nl1.getLength() > 0) {
                    for (int i = 0; i<nl1.getLength(); i++) {
                        Node itemNode = nl1.item(i);
                        bannerGuid = itemNode.getAttributes().getNamedItem("BannerGUID").getTextContent().toUpperCase();
                    }
                }

                NodeList nl3 = doc.getElementsByTagName("action");
                if (nl3.getLength() > 0) {
                    for (int i = 0; i<nl3.getLength(); i++) {
                        Node itemNode = nl3.item(i);
                        action = itemNode.getTextContent();
                    }
                }

                NodeList nl4 = doc.getElementsByTagName("HTMLcontent");
                if (nl4.getLength() > 0) {
                    for (int i = 0; i<nl4.getLength(); i++) {
                        Node itemNode = nl4.item(i);
                        htmlcontent = itemNode.getTextContent();
                    }
                }

                // Each Graphic needs type, height and width attributes, with numeric height and
                // width. Its text is Base64 and is decoded into the image bytes passed to
                // saveBanner.
                NodeList nln1 = doc.getElementsByTagName("Graphic");
                if (nln1.getLength() > 0) {
                    for (int i = 0; i<nln1.getLength(); i++) {
                        Node itemNode = nln1.item(i);
                        type = itemNode.getAttributes().getNamedItem("type").getTextContent();
                        height = Integer.parseInt(itemNode.getAttributes().getNamedItem("height").getTextContent());
                        width = Integer.parseInt(itemNode.getAttributes().getNamedItem("width").getTextContent());
                        graphic = itemNode.getTextContent();
                        decodedString = Base64.decode(graphic.getBytes(), Base64.DEFAULT);
                    }
                }
                NodeList nln2 = doc.getElementsByTagName("TextColor");
                if (nln2.getLength() > 0) {
                    for (int i = 0; i<nln2.getLength(); i++) {
                        Node itemNode = nln2.item(i);
                        textColor = itemNode.getTextContent();
                    }
                }
                NodeList nln3 = doc.getElementsByTagName("MuteColor");
                if (nln3.getLength() > 0) {
                    for (int i = 0; i<nln3.getLength(); i++) {
                        Node itemNode = nln3.item(i);
                        muteColor = itemNode.getTextContent();
                    }
                }

                // When the reply has no CGBanner element, bannerGuid keeps the value from an
                // earlier fetch or stays empty.
                db2.saveBanner(bannerGuid, "A", action, htmlcontent, decodedString, type, width, height, textColor, muteColor);

                db2.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Starts fetches only when no banner is in status D, so a round already in flight blocks a new
     * one; otherwise every W banner is claimed in a single pass.
     */
    public void sendPendingBanners() {
        String bannerguid = "";
        Cursor c = null;

        CgDatabase db = new CgDatabase(activity);
        db.open();

        c = db.queryBannersByStatus("D");
        // c is closed before being reused for the W query, and closed again at the end for
        // whichever cursor it holds last.
        if (c != null && c.getCount() == 0) {
            c.close();
            c = db.queryBannersByStatus("W");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    bannerguid = db.getColumnValue(c,"BANNERGUID");
                    String postData = "OS=Android"+"&BannerGUID=" + bannerguid;

                    // Get metrics of screen
                    Display display = ((WindowManager) activity.getSystemService("window")).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    postData += "&width="+Integer.toString(size.x);

                    try {
                        // The row becomes D before its fetch starts, so a later call sees it and
                        // waits; a failed update is only logged and the fetch still runs.
                        db.db.execSQL("update CGBANNER set STATUS = ? where BANNERGUID = ?", new String[]{"D", bannerguid});
                        db.cleanOrphanBanners();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Each banner gets its own task, with its GUID as the third parameter so a
                    // failed request can reset that row to W.
                    new BannerFetchTask().execute("https://api.example/AppBackend/BannerExport/", postData, bannerguid);
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
    }

}
