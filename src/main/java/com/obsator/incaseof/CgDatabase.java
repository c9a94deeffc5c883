/*
 * Wraps the app's SQLite database for publications, events, contacts, report specs, banners and
 * one settings row. open() creates the static ColumnCipher on its first call and gets a writable
 * database from the helper, so it must run before any method that touches db or the cipher;
 * close() releases both. Reads return Cursors or decoded strings, and most saves query by a guid
 * or id and then update the match or insert a new row. Sensitive text and bytes live in column
 * pairs, a plain NAME and an X_NAME twin: putEncryptedString and putEncryptedBlob write them, and
 * getColumnValue, getBlobColumn and getDecryptedBlob read them back. upgradeSchema adds missing
 * tables and columns, and migrateLegacyData rewrites stored values through the encrypting helpers.
 */
package com.obsator.incaseof;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.internal.measurement.ColumnCipher;
import com.rallato.icc.hplusk.R;

import app.incaseof.support.IncidentDatabaseHelper;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CgDatabase {

    /**
     * Static, so one cipher serves every CgDatabase instance; it stays null until the first
     * open(), which makes open() a precondition for every method that encrypts or decrypts.
     * putEncryptedBlob also checks it with requireNonNull.
     */
    public static ColumnCipher cipher;
    /**
     * Assigned by open(); it is null before that, so any query or save made before open() fails on
     * its first use of db.
     */
    public SQLiteDatabase db;
    /**
     * Replaced on each open() and closed by close(), before db itself is closed.
     */
    public IncidentDatabaseHelper dbHelper;
    /**
     * Used by open() to build both the cipher and the helper, and by the account-password methods
     * to read the key resource.
     */
    public Context context;

    /**
     * Only stores the context; no database or cipher work happens until open() is called.
     */
    public CgDatabase(
            Context context
    ) {
        this.context = context;
    }

    /**
     * Reads X_DIAGRAMDATA for one event through a blob file descriptor and passes the bytes to
     * cipher.decrypt. Returns null when the row has no blob, the read fails, or the result is empty. The
     * buffer size comes from a separate LENGTH() query, so both queries must address the same row.
     */
    public byte[] getEventDiagramData(long eventId) {
        // LENGTH() of the stored blob sizes the read buffer further down; the id goes into the SQL
        // as a long literal, not as a bound argument.
        String lengthQuery = "SELECT LENGTH(X_DIAGRAMDATA) FROM CGEVENT WHERE EVENTID = " + eventId;
        int length = 0;
        byte[] returnValue = null;
        try {
            Cursor cursor = db.rawQuery(lengthQuery, null);
            cursor.moveToFirst();
            // If this query throws SQLException, length stays 0 and the later buffer is empty.
            length = cursor.getInt(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        SQLiteStatement statement = db.compileStatement("SELECT X_DIAGRAMDATA FROM CGEVENT WHERE EVENTID = " + eventId);
        try {
            // simpleQueryForBlobFileDescriptor returns a read-only descriptor on a copy of the
            // first column of the first row, or null when that value is NULL; with no matching row
            // it throws, and the outer catch leaves returnValue null.
            ParcelFileDescriptor descriptor = statement.simpleQueryForBlobFileDescriptor();
            if (descriptor != null) {
                FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
                try {
                    stream.getChannel().size();
                    // The buffer is exactly the LENGTH() reported by the first query, for example
                    // 48 bytes for a 48-byte blob, so both queries must see the same row.
                    byte[] encrypted = new byte[length];
                    stream.read(encrypted);
                    byte[] decrypted = cipher.decrypt(encrypted);
                    // An empty decrypt result counts as no data, so the method returns null
                    // instead of an empty array.
                    if (decrypted.length > 0) {
                        returnValue = decrypted;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // no blob stored for this row
        }
        // The statement is closed on every path, including when the descriptor query threw and was
        // caught.
        statement.close();
        return returnValue;
    }

    /**
     * Same read path as getEventDiagramData for any table, blob column and id column: LENGTH()
     * sizes the buffer, the blob is read through a file descriptor, decrypted with cipher, and
     * returned as single-line Base64. Returns null when no row matches, the read throws, or
     * decryption yields nothing. Table and column names are joined into the SQL text, so they must
     * be valid SQL identifiers.
     */
    public final String getBlobAsBase64(long id, String table, String column, String idColumn) {
        String lengthQuery = "SELECT LENGTH(" + column + ") FROM " + table + " WHERE " + idColumn + " = " + id;
        int length = 0;
        String returnValue = null;
        try {
            Cursor cursor = db.rawQuery(lengthQuery, null);
            cursor.moveToFirst();
            length = cursor.getInt(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        SQLiteStatement statement = db.compileStatement("SELECT " + column + " FROM " + table + " WHERE " + idColumn
                + " = " + id);
        try {
            ParcelFileDescriptor descriptor = statement.simpleQueryForBlobFileDescriptor();
            if (descriptor != null) {
                FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
                try {
                    stream.getChannel().size();
                    byte[] encrypted = new byte[length];
                    stream.read(encrypted);
                    byte[] decrypted = cipher.decrypt(encrypted);
                    if (decrypted.length > 0) {
                        // NO_WRAP keeps the result on one line with no trailing newline; the three
                        // bytes {1, 2, 3} encode to "AQID".
                        returnValue = Base64.encodeToString(decrypted, Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // no blob stored for this row
        }
        statement.close();
        return returnValue;
    }

    /**
     * Reads ACCTPASSWORD from the first settings row, Base64-decodes it and decrypts it with AES
     * under a key taken from a string resource, returning the UTF-8 text. Returns null when the
     * table is empty, the stored value is empty, or any decryption step throws. It reverses
     * saveEncryptedAccountPassword, which uses the same key path and the same transformation
     * string.
     */
    public String getDecryptedAccountPassword() {
        Cursor cursor = db.query("CGSettings", new String[] {"ACCTPASSWORD"}, null, null, null, null, null);
        String returnValue = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // Only ACCTPASSWORD is selected, so the cursor has no X_ twin and getColumnValue
            // returns the plain text, or "" when the value is NULL.
            String passwordString = getColumnValue(cursor, "ACCTPASSWORD");
            if (passwordString != null && passwordString.length() > 0) {
                getColumnValue(cursor, "ACCTPASSWORD");
                byte[] encrypted = Base64.decode(passwordString, Base64.DEFAULT);
                try {
                    // Same transformation string as saveEncryptedAccountPassword, so both sides
                    // get the same provider defaults for mode and padding.
                    Cipher instance = Cipher.getInstance("AES");
                    // The resource holds Base64 text; the decoded bytes go through a UTF-8 String
                    // and back to form the key, and AES accepts only 16, 24 or 32 key bytes, so
                    // any other length throws from init and the method returns null.
                    byte[] keyData = Base64.decode(context.getResources().getString(R.string.tacoTaco), Base64.NO_WRAP);
                    byte[] keyBytes = new String(keyData, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
                    instance.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                    byte[] decrypted = instance.doFinal(encrypted);
                    returnValue = new String(decrypted, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Encrypts the password's UTF-8 bytes with AES under the resource-derived key and stores the
     * Base64 text in ACCTPASSWORD, setting SIXDOTTHREEDOTONE to "OK" in the same write. Updates
     * every settings row when any exists, otherwise inserts one; returns the update count or the
     * new row id.
     */
    public long saveEncryptedAccountPassword(String password) {
        ContentValues args = new ContentValues();
        byte[] encrypted;
        try {
            Cipher instance = Cipher.getInstance("AES");
            byte[] keyData = Base64.decode(context.getResources().getString(R.string.tacoTaco), Base64.NO_WRAP);
            byte[] keyBytes = new String(keyData, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            encrypted = instance.doFinal(password.getBytes(StandardCharsets.UTF_8)).clone();
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }
        // Base64.DEFAULT here matches the DEFAULT decode in getDecryptedAccountPassword.
        args.put("ACCTPASSWORD", Base64.encodeToString(encrypted, Base64.DEFAULT));
        args.put("SIXDOTTHREEDOTONE", "OK");
        // The query only counts rows; update with a null where clause changes all settings rows,
        // and the table is kept as a single-row store.
        Cursor cursor = db.query("CGSettings", new String[] {"ACCTPASSWORD"}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            return db.update("CGSettings", args, null, null);
        }
        return db.insert("CGSettings", null, args);
    }

    /**
     * Returns one publication's named variable, matched on both values as bound arguments. The
     * cursor is not moved, so callers must call moveToFirst. String.valueOf turns a null argument
     * into the text "null", which is then bound as that text.
     */
    public Cursor queryPrivateVar(String pubGuid, String varName)
        throws SQLException {
        String columns[] =
            new String[] {"PUBGUID", "VARNAME", "VARVALUE"};
        String selection = "PUBGUID=? and VARNAME=?";
        return db.query("CGPRIVATEVARS",
                  columns, selection, new String[] {String.valueOf(pubGuid), String.valueOf(varName)},
                  null, null, null
                  );
    }

    /**
     * Returns the banner links of one publication, positioned on the first row when there is one;
     * an empty result leaves the cursor with getCount() of 0.
     */
    public Cursor queryPubBanner(String pubGuid) 
    	throws SQLException {
            Cursor cursor;	
            String[] columns = new String[] {
            		 "pubGUId",
            		 "BANNERGUID",
                     "VALIDTHRU",
                     "SHOWONSUBMENUSYN"
                     };   
            String whereClause = "pubGUId=?";
        	cursor = db.query("CGPUBBANNER", columns,
        			whereClause, new String[] { pubGuid }, null, null, null);
            if ( cursor != null )
              cursor.moveToFirst();
            return cursor;
        }

    /**
     * Same query, columns and positioning as queryPubBanner.
     */
    public Cursor queryPubBannerCursor(String pubGuid) 
    	    	throws SQLException {
                    Cursor cursor;	
                    String[] columns = new String[] {
                    		 "pubGUId",
                    		 "BANNERGUID",
                             "VALIDTHRU",
                             "SHOWONSUBMENUSYN"
                             };   
                    String whereClause = "pubGUId=?";
                	cursor = db.query("CGPUBBANNER", columns,
                			whereClause, new String[] { pubGuid }, null, null, null);
                    if ( cursor != null )
                      cursor.moveToFirst();
                    return cursor;
                }

     
    /**
     * Returns one publication's display and settings columns, with the X_ twins included so
     * getColumnValue can decrypt title, detail, password, content ownership, image and org name.
     * The guid is bound, and the cursor is positioned on the first match.
     */
    public Cursor queryPublicationByGuid(String PubGUID) 
            throws SQLException {
        String columns[] = new String[] {
                "PubID",
                "PubGUID",
                "PubTitle",
                "X_PubTitle",
                "PubDetail",
                "X_PUBDETAIL",
                "Version",
                "TextColor",
                "MuteColor",
                "BorderColor",
                "Password",
                "X_Password",
        		"AuthType", 
        		"colorBox", 
        		"contentOwnership", 
        		"X_CONTENTOWNERSHIP", 
        		"gradientBGFlag", 
        		"planExpiration",
        		"watermarkData",
        		"watermarkDescr",
        		"watermarkPosition",
        		"watermarkType",
        		"UpdateAvailable",
        		"imageFormat",
        		"imageData",
        		"X_imageData",
        		"REFGUID",
                "DEPENDPUBGUIDLIST", 
        		"OrgName", 
        		"X_OrgName", 
                "LAYOUT",
        		"SEQUENCE",
                "CUSTOMMENU",
                "OrgID"
                };

          // The leading true asks SQLite for SELECT DISTINCT, so identical rows collapse into one.
          Cursor mCursor =
                db.query(true, "CGPublication", columns,
                        "PUBGUID=?",
                new String[] { String.valueOf(PubGUID) }, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Same column set as queryPublicationByGuid, but selected by the numeric PUBID, which is
     * joined into the where clause as a literal.
     */
    public Cursor queryPublicationById(long rowId) 
            throws SQLException {
        String columns[] = new String[] {
                "PubID",
                "PubGUID",
                "PubTitle", 
                "X_PubTitle", 
                "PubDetail", 
                "X_PUBDETAIL", 
                "Version",
                "TextColor",
                "MuteColor",
                "BorderColor",
                "Password",
                "X_Password",
        		"AuthType", 
        		"colorBox", 
        		"contentOwnership", 
        		"X_CONTENTOWNERSHIP", 
        		"gradientBGFlag", 
        		"planExpiration",
        		"watermarkData",
        		"watermarkDescr",
        		"watermarkPosition",
        		"watermarkType",
        		"UpdateAvailable",
        		"imageFormat",
        		"imageData",
        		"X_imageData",
        		"REFGUID",
                "DEPENDPUBGUIDLIST",        		
        		"OrgName",
        		"X_OrgName",
        		"LAYOUT",
        		"SEQUENCE",
                "CUSTOMMENU",
                "OrgID"
                };
        Cursor mCursor =
                db.query(true, "CGPublication", columns,
                        "PUBID=" + rowId, 
                        null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    } 
    
    /**
     * Returns the detail columns of one event, including its X_ twins, without moving the cursor.
     * A null pEventId turns into the text "null", and eventId=null matches no row in SQL.
     */
    public Cursor queryEventDetails(Integer pEventId) throws SQLException {

        String columns[] = new String[] {
                "_id",
                "diagramType", 
                "eventDescription", 
                "X_EVENTDESCRIPTION", 
                "diagramDescr",
                "relEventToPub",
                "eventName",
                "X_eventName",
                "contactList",
                "diagramLabel",
                "ACTIONIMAGETYPE",
                "RESPONDERHTML",
                "X_RESPONDERHTML",
                "FORMGUID"
                };
        
        return db.query("CGEvent", columns,
                "eventId=" + pEventId, 
                null, null, null, null);
    }	


    /**
     * Returns the guid of every publication, positioned on the first row when the table is not
     * empty.
     */
    public Cursor queryPubGuids() 
            throws SQLException {
        Cursor c;

            String columns[] = new String[] {					 
                  "pubGUId"
                    };

        	c =db.query("CGPublication", columns, null, null, null, null, null, null);
        if ( c != null )
            c.moveToFirst();
        return c;

    }

    /**
     * Returns the VERSION text of the publication with this guid. The result is "" when the query
     * gives no cursor and the four-letter text "null" when no row matches, so callers have to test
     * for that string rather than for a Java null.
     */
    public String getPublicationVersion(String pPubGuid) throws SQLException {
        Cursor cursor;
        String returnValue;
        String columns[] = new String[] {
                "PubGUID", 
                "PubTitle", 
                "X_PubTitle",
                "PubDetail",
                "X_PUBDETAIL",
                "Version"
                };

        cursor =
                db.query(true, "CGPublication", columns, "PubGUID=?",
                new String[] { String.valueOf(pPubGuid) }, null, null, null, null);
    	if ( cursor == null ) {
            returnValue = "";
    		} else {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        returnValue = getColumnValue(cursor, "VERSION");
                    } else {
                        returnValue = "null";
            }
        }
        cursor.close();
        return returnValue;
    }
    
    /**
     * Returns the report spec of one event, with the X_INCIDENTSPEC twin for getColumnValue; the
     * cursor is not moved.
     */
    public Cursor queryReportSpecByEvent(Integer pEventId)throws SQLException {        
          String[] columns = new String[] {
                "pubId", 
                "eventId",
                "cancelCountdownSec",
                "alertText",
                "allowAnonymousYN",
                "getLocationYN",
                "incidentSpec",
                "X_INCIDENTSPEC"
                };  
        
        return db.query("CGReportSpec", columns,
                         "eventId=" + pEventId,
                null, null, null, null);
    }

    /**
     * Returns the account columns of the settings table, positioned on the first row; ACCTPASSWORD
     * and ENCACCTEMAILADDR come back in their stored Base64 form.
     */
    public Cursor querySettings() {
        Cursor cursor;

        cursor =db.query("CGSettings", 
                             new String[] {
                "ENCACCTEMAILADDR",
                "ACCTPASSWORD",
                "APPDEVGUID"}, 
                null, null, null, null, null);
        
        cursor.moveToFirst();
        return cursor;
    }
    
    /**
     * Returns every event whose DIAGRAMTYPE is greater than 0, together with the X_ twins for
     * name, description, responder HTML and image; the cursor is not moved.
     */
    public Cursor queryEventsWithType() throws SQLException {
        String[] columns = new String[] {
                "_id", 
                "diagramType", 
                "eventDescription", 
                "X_EVENTDESCRIPTION", 
                "diagramDescr",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "contactList",
                "diagramLabel",
                "ACTIONIMAGETYPE",
                "RESPONDERHTML",
                "X_RESPONDERHTML",
                "FORMGUID",
                "imageData",
                "X_imageData"
                };              
        return db.query("CGEvent", columns, 
                        "DIAGRAMTYPE > ?",
                        new String[] { 
                            "0" },
                            null, null, null, null);       
    }
    
 /**
  * Returns the guid and status of banners in one status, positioned on the first match;
  * ensureBanner creates new rows with status 'W'.
  */
 public Cursor queryBannersByStatus(String Status) 
    	throws SQLException {
            Cursor cursor;
            String[] columns = new String[] { 
            "BANNERGUID",
            "STATUS"
            };   
            String whereClause = "STATUS=?";
        	cursor = db.query("CGBANNER", columns,
        			whereClause, new String[] { Status }, null, null, null);
            if ( cursor != null )
              cursor.moveToFirst();

            return cursor;
        }
    
    /**
     * Reads X_<ITEM> through cipher.decrypt when the cursor selected that twin, and returns null if it
     * is null. Without the twin in the cursor, it falls back to getBlobColumn on the uppercased
     * name.
     */
    public byte[] getDecryptedBlob(Cursor cursor, String item) {
        // The twin name is built from the uppercased item, so "imageData" looks for X_IMAGEDATA.
        int xColumn = cursor.getColumnIndex("X_" + item.toUpperCase());
        byte[] xReturnedBytes;
        byte[] theBlob;

        if(xColumn >= 0) {
            if (cursor.isNull(xColumn)) {
                theBlob = null;
            } else {
                xReturnedBytes = cursor.getBlob(xColumn);
                theBlob = cipher.decrypt(xReturnedBytes);
            }
        }
        else {
            // getBlobColumn repeats the twin lookup, finds none, and reads the plain column under
            // the uppercased name.
            theBlob=getBlobColumn(cursor, item.toUpperCase());
        }
        return theBlob;
    }


    /**
     * pEventId is bound to EVENTID, together with the diagram type filter.
     */
    public Cursor queryEventsByTypeAndId(int pEventId) throws SQLException {
        String[] columns = new String[] {
                "_id", 
                "diagramType", 
                "eventDescription", 
                "X_EVENTDESCRIPTION", 
                "diagramDescr",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "contactList",
                "diagramLabel",
                "ACTIONIMAGETYPE",
                "RESPONDERHTML",
                "X_RESPONDERHTML",
                "FORMGUID",
                "ALTACTION",
                "imageData",
                "X_imageData"
                };              
        // Both arguments are bound as text; Integer.toString turns 42 into "42".
        return db.query("CGEvent", columns, 
                        "DIAGRAMTYPE > ? AND EVENTID=?",
                        new String[] { 
                            "0",
                            Integer.toString(pEventId)    },
                            null, null, null, null);       
    }

    /**
     * Returns the events of one publication whose DIAGRAMTYPE is greater than 0, with the X_ twins
     * for getColumnValue; the cursor is not moved.
     */
    public Cursor queryNonZeroDiagramEventsByRelPub(int pPubId)throws SQLException {
        String[] columns = new String[] {
                "_id", 
                "diagramType", 	
                "eventDescription", 
                "X_EVENTDESCRIPTION", 
                "diagramDescr",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "contactList",
                "diagramLabel",
                "ACTIONIMAGETYPE",
                "RESPONDERHTML",
                "X_RESPONDERHTML",
                "FORMGUID",
                "imageData",
                "X_imageData"
                };              
        return db.query("CGEvent", columns, 
                        "DIAGRAMTYPE > ? AND RELEVENTTOPUB=?",
                        new String[] { 
                            "0",
                            Integer.toString(pPubId)    },
                            null, null, null, null);       
    }

    /**
     * Returns the distinct PubID values of publications with this REFGUID, positioned on the first
     * match. addLibraryPublication stores REFGUID lowercased.
     */
    public Cursor queryPubIdByRef(String RefGuid
            ) throws SQLException {

                Cursor cursor;
                String columns[] = new String[] {
                		"PubID"
                        };
                String whereClause = "REFGUID=?";
                cursor =
                        db.query(true, "CGPublication", columns, whereClause, new String[] {RefGuid}, null, null, null, null
                                );

                if ( cursor != null )
                  cursor.moveToFirst();

                return cursor;
            }


    /**
     * Returns APPDEVGUID from the first settings row, Base64-decoded into UTF-8 text, or null when
     * the table is empty.
     */
    public String getAppDevGuid() {
        Cursor cursor;
        String returnValue;
 
        cursor =db.query("CGSettings", 
                             new String[] {
                "APPDEVGUID"
            }, 
            null, null, null, null, null);

        if ( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ) {
            String guidString=getColumnValue(cursor, "APPDEVGUID");
            if ( guidString != null && guidString.length() > 0 ) {
                getColumnValue(cursor, "APPDEVGUID");
            }
            // A NULL stored guid reads as "" through getColumnValue, which decodes to an empty
            // array, so the method returns "" in that case, not null.
            byte[] guidBytes = Base64.decode(guidString, Base64.DEFAULT);
            returnValue= new String(guidBytes, StandardCharsets.UTF_8);
        } else {
            returnValue= null;
        }
        return returnValue;
    }



    /**
     * Returns the account email, which ENCACCTEMAILADDR holds as Base64 of its UTF-8 bytes. When
     * that column is empty but ACCTEMAILADDR has a value, the value is copied into the encoded
     * column through setEncryptedAccountEmail and returned. Returns "" when there is no settings
     * row or neither column has a value.
     */
    public String getAccountEmail() {
        Cursor cursor;
        String returnValue;
        byte[] encryptedEmail;
        String legacyEmailString;

        cursor =
                db.query("CGSettings", new String[] {
                "ENCACCTEMAILADDR",
                "ACCTEMAILADDR"
            }, 
            null, null, null, null, null);

        returnValue = "";
        if ( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ) {
            // Neither twin is selected, so getColumnValue returns the plain text, or "" for NULL.
            String encryptedEmailString=getColumnValue(cursor, "ENCACCTEMAILADDR");
            if(encryptedEmailString.length() == 0)
            {
                // legacy email from the old column is copied into the encoded column
                legacyEmailString =getColumnValue(cursor, "ACCTEMAILADDR");
                if(legacyEmailString.length() > 0)
                {
                    setEncryptedAccountEmail(legacyEmailString);
                    returnValue = legacyEmailString;
                }

            } else {
                // Decoding Base64 is the only transformation here; no cipher is involved, and the
                // Base64 text "YUBi" comes back as "a@b".
                encryptedEmail=Base64.decode(encryptedEmailString, Base64.DEFAULT);
                try {
                    returnValue = new String(encryptedEmail, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }




    /**
     * Returns ACCTPASSWORD Base64-decoded into UTF-8 text with no AES step, or null when the table
     * is empty. Values written by saveEncryptedAccountPassword also need that AES step, which only
     * getDecryptedAccountPassword performs.
     */
    public String getAccountPassword() {
        Cursor cursor;
        String returnValue;

        cursor =db.query("CGSettings", 
                             new String[] {
                "ACCTPASSWORD"
            }, 
            null, null, null, null, null);

        if ( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ) {
            String passwordString=getColumnValue(cursor, "ACCTPASSWORD");
            if ( passwordString != null && passwordString.length() > 0 ) {
                getColumnValue(cursor, "ACCTPASSWORD");
            }
            byte[] pwordBytes = Base64.decode(passwordString, Base64.DEFAULT);
            returnValue= new String(pwordBytes, StandardCharsets.UTF_8);
        } else {
            returnValue= null;
        }
        return returnValue;
    }
    
    
    /**
     * Returns SIXDOTTHREEDOTONE from the first settings row, or "" when the table is empty. A
     * stored NULL comes back as null from getString. saveEncryptedAccountPassword sets it to "OK"
     * and clearSettings nulls it.
     */
    public String getSixDotThreeDotOne() {
        Cursor cursor;
        String returnValue;

        cursor =db.query("CGSettings", 
                             new String[] { 
                             	"SIXDOTTHREEDOTONE"
                             }, 
            null, null, null, null, null);


            if ( cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ) {
            	returnValue = cursor.getString(0);
            } else {
            	returnValue = "";
            }
        cursor.close();
        return returnValue;
    }

    
    /**
     * Prefers the X_ twin through cipher.decrypt. A null twin reads the plain column under the name as
     * given, and a cursor without the twin reads it under the uppercased name.
     */
    public final byte[] getBlobColumn(Cursor Result, String ColumnName){
        byte[] EncryptedBlob;
        byte[] ImageBlob;
        int iCol = Result.getColumnIndex("X_" + ColumnName.toUpperCase());
        int iPlainCol = Result.getColumnIndex(ColumnName);
        if(iCol >= 0) {
            if (Result.isNull(iCol)) {
                ImageBlob = Result.getBlob(iPlainCol);
            } else {
                EncryptedBlob = Result.getBlob(iCol);
                ImageBlob = cipher.decrypt(EncryptedBlob);
            }

        } else{
            ImageBlob = Result.getBlob(Result.getColumnIndex(ColumnName.toUpperCase()));
        }
        return ImageBlob;
    }


    /**
     * Inserts a CGBANNER row with status 'W' for the guid when none exists; an existing row and
     * its status stay as they are. The guid is bound, and the status is a literal in the SQL.
     */
    public void ensureBanner(String pBannerGuid) throws SQLException {

    	Cursor c;

    	String[] columns = new String[] {
    		"BANNERGUID",
            "STATUS" };

    	c =db.query("CGBANNER", columns,
    		"BANNERGUID=?", new String[] { pBannerGuid }, 
                null, null, null);
        if ( c != null ) {
        	c.moveToFirst();
        	Integer.toString(c.getCount());
        	if ( c.getCount() == 0 ) {
        		db.execSQL("insert into CGBANNER ( BANNERGUID, STATUS ) values ( ?, 'W') ",
        				new Object[] { pBannerGuid });
        	} 
        }
        c.close();

    }


    /**
     * Upserts a banner keyed on BANNERGUID: it builds the full row, puts the image into
     * X_IMAGEDATA with IMAGEDATA nulled, then updates the match or inserts one. Returns the new
     * row id after an insert, or the number of updated rows after an update, so a result of 1 can
     * mean either.
     */
    public long saveBanner(String pBannerGuid,
    		           String pBannerStatus,
                        String pBannerAction,
                        String pBannerHTML,
                       byte[] pImageBytes,
                    String pImageType,
                    Integer pImageWid,
                    Integer pImageHgt,
                    String pBannerTextColor,
                    String pBannerBgColor) {

    	    Cursor cursor;
            ContentValues bvalues = new ContentValues();

            bvalues.put("BANNERGUID",       pBannerGuid);
            bvalues.put("STATUS",     pBannerStatus);
            bvalues.put("ACTION",     pBannerAction);
            bvalues.put("HTMLCONTENT",pBannerHTML);
            // Null or empty image bytes null both IMAGEDATA and X_IMAGEDATA, so saving without an
            // image clears any stored one on update.
            putEncryptedBlob(bvalues, "IMAGEDATA",  pImageBytes);
            bvalues.put("IMAGETYPE",  pImageType);
            bvalues.put("IMAGEWIDTH", pImageWid);
            bvalues.put("IMAGEHEIGHT",pImageHgt);
            bvalues.put("BANNERTEXTCOLOR",  pBannerTextColor); 
            bvalues.put("BANNERBGCOLOR",    pBannerBgColor);  

            long ID;

            String columns[] = new String[] {"BANNERGUID"};
            String whereClause = "BANNERGUID=?";     
            cursor = db.query("CGBANNER", //table
                                                                columns,//selectcolumns
                                                                whereClause, 
                                                                new String[] { pBannerGuid },
                                                                null, 	// groupby
                                                                null,       // having
                                                                null);	// orderby
            
            if (cursor == null || (cursor.getCount() == 0)) {	// row doesn't exist
                ID = db.insert("CGBANNER", null, bvalues);
            } else {
                // bannerGUID here and BANNERGUID in the lookup name the same column, because
                // SQLite column names are case-insensitive.
                ID = db.update("CGBANNER", bvalues,
                    		"bannerGUID=?", 
                    		new String[] { pBannerGuid }
                    		);
            }
            cursor.close();
            return ID;
        }

    /**
     * Returns the distinct events of one publication with a given EVENTTYPE, positioned on the
     * first row only when there is one. pPubId is unboxed by Integer.toString, so it must not be
     * null.
     */
    public Cursor queryEventsByTypeForPub(Integer pPubId, String pEventType) 
    		throws SQLException {
          Cursor cursor;
          String[] columns = new String[] {
          		"_id",
                "imageType", 
                "imageData", 
                "X_imageData", 
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "sequence",
                "eventDescription", 
                "X_EVENTDESCRIPTION", 
                "altAction",
                "eventType"
                };      
          
          String whereClause = "RELEVENTTOPUB=? AND EVENTTYPE = ?";

		 cursor = db.query(true, "CGEvent", columns, whereClause,
        		 new String[] { Integer.toString(pPubId), pEventType}, 
        		 null, null, null, null);

          if ( cursor != null && cursor.getCount() > 0) 
        	  cursor.moveToFirst();

          return cursor;
       }
    
    
     /**
      * Returns the date and event of every CGIRWAITING row, ordered by IRDATE ascending as stored;
      * the cursor is not moved.
      */
     public Cursor queryIrWaiting()
         throws SQLException {
                 String columns[] = new String[] {
                         "IRDATE",
                         "IREVENT"
                         };

                 return db.query("CGIRWAITING", columns, null, null, null, null, 
                        "IRDATE");	// by date
            }

    
    /**
     * Upserts an event keyed on eventId. eventDescription, eventName and RESPONDERHTML go through
     * putEncryptedString, which leaves their plain columns "", and the diagram, image and
     * action-image bytes go through putEncryptedBlob, which nulls their plain columns. CONTACTLIST
     * and the remaining fields are stored as given. Returns the new row id after an insert, or the
     * update count.
     */
    public long saveEvent(
                        Integer pEventid, 
                        Integer pRelToPub, 
                        String pImageDesc, 
                        String pEventDiagramType,
                        String pEventDiagramDesc,
                        String pEventDesc,
                        String pEventImageType,
                        String pEventName,
                        byte[] pEventDiagramData,
                        byte[] pEventImageData,
                        Integer pEventSequence,
                        String pEventDiagramLabel,
                        byte[] pEventContactList,
                        String pEventActionImageDesc,
                        String pEventActionImageType,
                        byte[] pEventActionImageData,
                        String pResponderHTML,
                        String pAltAction,
                        String pFormGuid,
                        String pEventType
                        ) {
    	
    	    Cursor cursor; 
            ContentValues values = new ContentValues();
            
            values.put("eventId", pEventid);
            values.put("relEventToPub", pRelToPub);
            values.put("imageDescr", pImageDesc);
            values.put("diagramType", pEventDiagramType);
            values.put("diagramDescr", pEventDiagramDesc);
            putEncryptedString(values, "eventDescription", pEventDesc);
            values.put("imageType", pEventImageType);
            putEncryptedString(values, "eventName", pEventName);
            putEncryptedBlob(values, "diagramData", pEventDiagramData);
            putEncryptedBlob(values, "imageData", pEventImageData);
            values.put("sequence", pEventSequence);
            values.put("diagramLabel", pEventDiagramLabel);
            values.put("CONTACTLIST", pEventContactList);
            values.put("ACTIONIMAGEDESCR", pEventActionImageDesc);
            values.put("ACTIONIMAGETYPE", pEventActionImageType);
            putEncryptedBlob(values, "ACTIONIMAGEDATA", pEventActionImageData);
            putEncryptedString(values, "RESPONDERHTML", pResponderHTML);
            values.put("ALTACTION", pAltAction);
            values.put("FORMGUID", pFormGuid);
            values.put("EVENTTYPE", pEventType);

            long ID;
            	
            String columns[] = new String[] {"eventId"};     
            // Integer.toString unboxes pEventid, so a null id throws NullPointerException here.
            cursor = db.query("CGEvent", 
                                                                columns, 
                                                                "eventId=?", 
                                                                new String[] { Integer.toString(pEventid) }, 
                                                                null, 	// groupby
                                                                null, 	// having
                                                                null 	// orderby
                                                                );

            // An update writes every column in values, so omitted or null arguments clear the
            // stored fields rather than keeping them.
            if (cursor == null || (cursor.getCount() == 0)) {	// row doesn't exist
                ID = db.insert("CGEvent", null, values);
            } else {
                // update
                ID = db.update("CGEvent", values, 
                        "eventId=" + pEventid, null);
            }

            cursor.close();
            return ID;
        }
    
    /**
     * Brings an older database up to the current schema. Each step probes one marker column with
     * columnExists and runs its ALTER TABLE or CREATE TABLE only when that column is missing, so
     * the method can run on every start. The first SQLException ends the remaining steps, and they
     * are tried again on the next call. Where a step adds several columns, only the first one is
     * probed, so each group is treated as a single unit.
     */
    public void upgradeSchema() {
    	
    	try{

            // The probes use upper-case names; columnExists compares names ignoring case, so they
            // match columns created in any case.
            if(!columnExists("CGEVENT", "CONTACTLIST"))
            {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN CONTACTLIST BLOB");
            }
            
            if(!columnExists("CGEVENT", "ACTIONIMAGEDATA"))
            {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGEDATA BLOB");
            }

            if(!columnExists("CGEVENT", "ACTIONIMAGEDESCR"))
            {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGEDESCR VARCHAR");
            }

            if(!columnExists("CGEVENT", "ACTIONIMAGETYPE"))
            {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ACTIONIMAGETYPE VARCHAR");
            }

            if(!columnExists("CGPUBLICATION", "UPDATEAVAILABLE"))
            {
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN UPDATEAVAILABLE VARCHAR");
            }

            if(!columnExists("CGPRIVATEVARS", "VARVALUE"))
            {
            	db.execSQL("CREATE TABLE CGPRIVATEVARS ( PUBGUID VARCHAR, VARNAME VARCHAR, VARVALUE VARCHAR)");
            }
            // One probe guards all eight publication columns of this step.
            if(!columnExists("CGPUBLICATION", "COLORBOX")) {
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN COLORBOX VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN CONTENTOWNERSHIP VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN GRADIENTBGFLAG VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN PLANEXPIRATION TIMESTAMP");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKDATA BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKDESCR VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKPOSITION VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN WATERMARKTYPE VARCHAR");
           }
            
            if(!columnExists("CGREPORTSPEC", "ALERTTEXT")) {               
                db.execSQL("CREATE TABLE CGREPORTSPEC ( PUBID INTEGER, EVENTID INTEGER, ALERTTEXT VARCHAR, ALLOWANONYMOUSYN VARCHAR, CANCELCOUNTDOWNSEC INTEGER, GETLOCATIONYN VARCHAR, INCIDENTSPEC VARCHAR)");
            }

            // ACCTEMAILADDR guards three settings columns; ACCTPASSWORD must exist before any
            // account-password method runs.
            if(!columnExists("CGSETTINGS", "ACCTEMAILADDR")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ACCTEMAILADDR VARCHAR");
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ACCTPASSWORD VARCHAR");
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APNSDEVICETOKEN VARCHAR");
        }

            if(!columnExists("CGEVENT", "RESPONDERHTML")) {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN RESPONDERHTML VARCHAR");
        }
            // CGBANNER and CGPUBBANNER are created without the color, X_IMAGEDATA and
            // SHOWONSUBMENUSYN columns; later steps add those, so their order must stay after
            // these.
            if(!columnExists("CGBANNER", "BANNERGUID")) {
                db.execSQL("CREATE TABLE CGBANNER ( BANNERGUID VARCHAR, STATUS VARCHAR, ACTION VARCHAR, HTMLCONTENT VARCHAR, IMAGEDATA BLOB, IMAGETYPE VARCHAR, IMAGEWIDTH VARCHAR, IMAGEHEIGHT VARCHAR)");
        }		
            if(!columnExists("CGPUBBANNER", "BANNERGUID")) {
                db.execSQL("CREATE TABLE CGPUBBANNER ( PUBGUID VARCHAR, BANNERGUID VARCHAR, VALIDTHRU TIMESTAMP)");
        }		
            if(!columnExists("CGPUBLICATION", "LAYOUT")) {
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN LAYOUT VARCHAR");
            }
            
            if(!columnExists("CGEVENT", "ALTACTION")) {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN ALTACTION VARCHAR");
            }
            
            if(!columnExists("CGSETTINGS", "APPBANNER")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APPBANNER VARCHAR");
            }

            if(!columnExists("CGPUBLICATION", "REFGUID")) {
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN REFGUID VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN REFPASS VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN ISLIBRARYFLAG VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN DEPENDPUBGUIDLIST VARCHAR");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN CUSTOMMENU VARCHAR");
            }

            // ENCACCTEMAILADDR is read by getAccountEmail and querySettings, so this step must
            // have run before those are called.
            if(!columnExists("CGSETTINGS", "ENCACCTEMAILADDR")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ENCACCTEMAILADDR VARCHAR");
            }        
            
            if(!columnExists("CGBANNER", "BANNERTEXTCOLOR")) {
                db.execSQL("ALTER TABLE CGBANNER ADD COLUMN BANNERTEXTCOLOR VARCHAR");
                db.execSQL("ALTER TABLE CGBANNER ADD COLUMN BANNERBGCOLOR VARCHAR");
            }

            if(!columnExists("CGCONTACT", "X_RESPONDERNAME")) {
                // Add encrypt columns on upgrade
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERNAME BLOB");
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_INSTRUCTIONS BLOB");
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_COMMMETHODDESCR BLOB");
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERORGANIZATION BLOB");
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_COMMNUMORADDR BLOB");
                db.execSQL("ALTER TABLE CGCONTACT ADD COLUMN X_RESPONDERTITLE BLOB");
            }

            // X_EVENTDESCRIPTION guards all six event twins that saveEvent and migrateLegacyData
            // write.
            if(!columnExists("CGEVENT", "X_EVENTDESCRIPTION")) {
                // Add encrypt columns on upgrade
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_EVENTDESCRIPTION BLOB");
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_DIAGRAMDATA BLOB");
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_RESPONDERHTML BLOB");
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_EVENTNAME BLOB");
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_ACTIONIMAGEDATA BLOB");
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN X_IMAGEDATA BLOB");
            }

            // X_IMAGEDATA guards all seven publication twins, including X_REFPASS used by
            // savePublication and addLibraryPublication.
            if(!columnExists("CGPUBLICATION", "X_IMAGEDATA")) {
                // Add encrypt columns on upgrade
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_IMAGEDATA BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PASSWORD BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_ORGNAME BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PUBTITLE BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_PUBDETAIL BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_CONTENTOWNERSHIP BLOB");
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN X_REFPASS BLOB");
            }

            if(!columnExists("CGREPORTSPEC", "X_INCIDENTSPEC")) {
                // Add encrypt columns on upgrade
                db.execSQL("ALTER TABLE CGREPORTSPEC ADD COLUMN X_INCIDENTSPEC BLOB");
            }
            
            if(!columnExists("CGSETTINGS", "X_ACCTEMAILADDR")) {
                // Add encrypt columns on upgrade
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ACCTEMAILADDR BLOB");
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ACCTPASSWORD BLOB");
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN X_ENCACCTEMAILADDR BLOB");
            }

            if(!columnExists("CGBANNER", "X_IMAGEDATA")) {
                db.execSQL("ALTER TABLE CGBANNER ADD COLUMN X_IMAGEDATA BLOB");
            }
            if(!columnExists("CGSETTINGS", "ISENCRYPTEDYN")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN ISENCRYPTEDYN VARCHAR");
            }
            if(!columnExists("CGPUBBANNER", "SHOWONSUBMENUSYN")) {
                db.execSQL("ALTER TABLE CGPUBBANNER ADD COLUMN SHOWONSUBMENUSYN VARCHAR");
            }
            if(!columnExists("CGEVENT", "FORMGUID")) {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN FORMGUID VARCHAR");
            }
            if(!columnExists("CGSETTINGS", "APPDEVGUID")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN APPDEVGUID VARCHAR");
            }
            if(!columnExists("CGEVENT", "EVENTTYPE")) {
                db.execSQL("ALTER TABLE CGEVENT ADD COLUMN EVENTTYPE VARCHAR");
            }
            if(!columnExists("CGSETTINGS", "PLANPIN")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN PLANPIN VARCHAR");
            }
            if(!columnExists("CGPUBLICATION", "INSTALLED")) {
                db.execSQL("ALTER TABLE CGPUBLICATION ADD COLUMN INSTALLED TIMESTAMP");
            }
            // The table created here already includes X_IRDATA, so no separate step adds it.
            if(!columnExists("CGIRWAITING", "IREVENT")) {
                db.execSQL("CREATE TABLE CGIRWAITING ( IRDATE TIMESTAMP, IRDATA VARCHAR, X_IRDATA BLOB, IREVENT VARCHAR)");
            }

            if(!columnExists("CGSETTINGS", "PREFSPLAYBOOKS")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN PREFSPLAYBOOKS VARCHAR");
            }
            // SIXDOTTHREEDOTONE must exist before saveEncryptedAccountPassword, which writes it
            // together with the password.
            if(!columnExists("CGSETTINGS", "SIXDOTTHREEDOTONE")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN SIXDOTTHREEDOTONE VARCHAR");
            }
            if(!columnExists("CGSETTINGS", "FCMTOKEN")) {
                db.execSQL("ALTER TABLE CGSETTINGS ADD COLUMN FCMTOKEN VARCHAR");
            }
        }
        catch(SQLException e){
			e.printStackTrace();
		}		
    }

    
    /**
     * Upserts a publication keyed on pubId. Title, password, org name, content ownership and
     * REFPASS are written through putEncryptedString, and the image through putEncryptedBlob;
     * WatermarkData is stored as given. Every save resets UPDATEAVAILABLE to "N" and stamps
     * INSTALLED with the current local time. Returns the new row id after an insert, or the update
     * count.
     */
    public long savePublication (Integer pubId,
                                         String  pubTitle,
                                         String pubDetail,
                                         Integer orgId,
                                         Integer pubVersion,
                                         String appStatusCode,
                                         String lastUpdate,
                                         Integer   imageId,
                                         String    imageFormat,
                                         String    imageDesc,
                                                   byte[] imageData,
                                         String boldColor,
                                         String muteColor,
                                         String borderColor,
                                         String textColor,
                                         String authType,
                                         String password,
                                         String orgName,
                                         String GUID,
                                         Integer publishedId,
                                         String ColorBox,
                                         String ContentOwnership, 
                                         String GradientBGFlag,
                                         String PlanDate,
                                         byte[] WatermarkData,
                                         String WatermarkDesc, 
                                         String WatermarkPosition,
                                         String WatermarkType,
                                         String pLayout,
                                         Integer pSequence,
                                         String pRefGuid,
                                         String pRefPass,
                                         String pIsLibrary,
                                         String pDependPubGuids,
                                         String pCustomMenu
                                         ) {
                                        
                    Cursor c;
                    ContentValues init = new ContentValues();
                    init.put("pubId", pubId);
                    putEncryptedString(init, "pubTitle", pubTitle);
                    // With a null value, PUBDETAIL becomes "" and X_PUBDETAIL becomes null, so
                    // each save removes a previously stored detail.
                    putEncryptedString(init, "pubDetail", null);  // detail is not kept in publication rows
                    init.put("orgId", orgId);
                    init.put("version", pubVersion);
                    init.put("appStatusCode", appStatusCode);
                    init.put("lastUpdate", lastUpdate);
                    init.put("imageId", imageId);
                    init.put("imageFormat", imageFormat);
                    init.put("imageDescr", imageDesc);
                    putEncryptedBlob(init, "imageData", imageData);
                    init.put("boldColor", boldColor);
                    init.put("muteColor", muteColor);
                    init.put("borderColor", borderColor);
                    init.put("textColor", textColor);
                    init.put("authType", authType);
                    putEncryptedString(init, "password", password);            
                    putEncryptedString(init, "orgName", orgName);
                    init.put("pubGUId", GUID);
                    init.put("publishedId", publishedId);
                    init.put("colorBox", ColorBox);
                    putEncryptedString(init, "contentOwnership", ContentOwnership);
                    init.put("gradientBGFlag", GradientBGFlag);
                    init.put("planExpiration", PlanDate);
                    init.put("watermarkData", WatermarkData);
                    init.put("watermarkDescr", WatermarkDesc);
                    init.put("watermarkPosition", WatermarkPosition);
                    init.put("watermarkType", WatermarkType);
                    init.put("LAYOUT", pLayout);
                    init.put("UPDATEAVAILABLE", "N");
                    init.put("REFGUID", pRefGuid);
                    putEncryptedString(init, "REFPASS", pRefPass);
                    init.put("ISLIBRARYFLAG", pIsLibrary);
                    init.put("DEPENDPUBGUIDLIST", pDependPubGuids);
                    init.put("CUSTOMMENU", pCustomMenu);
                    // pSequence is unboxed, so it must not be null. A positive value is written as
                    // given; otherwise a new row gets a computed position below, and an update
                    // leaves the stored sequence unchanged.
                    if ( pSequence > 0 )
                        init.put("sequence", pSequence);

                    // hh gives a 12-hour hour and "a" adds the locale's AM/PM marker, so 14:05:09
                    // is written as "02:05:09" followed by the PM marker. Digits and marker text
                    // follow the device locale.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault());
                    init.put("INSTALLED", dateFormat.format(new Date()));

                    String[] reqcols ;
                    String whercol ;

                    reqcols = new String[] { "pubId" };
                    whercol = "pubId=?";     
                    c = db.query("CGPublication", //table
                                        reqcols,//selectcolumns
                                        whercol, 
                                        new String[] { Integer.toString(pubId) },
                                        null, 	// groupby
                                        null, 	// having
                                        null    // orderby
                                        );

                    long ret;
                    if (c == null || (c.getCount() == 0)) {
                        // The position for a new row is the current row count plus one, so three
                        // existing publications give 4.
                        if ( pSequence <= 0 ) {
                            Cursor countCursor = db.query("CGPublication", //table
                                        new String[] {"pubId"}, //selectcolumns
                                        null,   // where etc
                                        new String[] { },
                                        null,   // groupby
                                        null,   // having
                                        null            // order
                                        );
                            int ic = 0;
                            if ( countCursor != null ) {
                                ic = countCursor.getCount();
                            }
                            countCursor.close();
                            init.put("sequence", ic + 1);
                        }
                        ret = db.insert("CGPublication", null, init);
                    } else {
                        // pubId is joined into the where clause as a literal, while the lookup
                        // above binds it.
                        ret = db.update("CGPublication", init, 
                                        "pubId=" + pubId, null);
                    }
                    c.close();
                    return ret;
                }

    
    /**
     * The two deletes depend on their order: first the links whose publication no longer exists,
     * then the banners that no remaining link names, so banners freed by the first delete go in
     * the second. If a subquery returns a NULL guid, NOT IN yields NULL for every row and that
     * delete removes nothing. SQL errors are printed and ignored.
     */
    public void cleanOrphanBanners()
    {
    	try{
   	       	db.execSQL("delete from CGPUBBANNER where pubGUId not in ( select pubGUId from CGPublication )");
   	       	db.execSQL("delete from CGBANNER where BANNERGUID not in ( select BANNERGUID from CGPUBBANNER )");
    	}
    	catch(SQLException e)
    	{
    		e.printStackTrace();
    	}
    	
    }    
    
    /**
     * Upserts one variable keyed on the pair PUBGUID and VARNAME. Returns the new row id after an
     * insert, or the number of rows updated, which exceeds 1 when the pair occurs more than once.
     */
    public long savePrivateVar(String pubGuid,
    					       String name,
                               String value) {

    	Cursor cursor;
        ContentValues npvars = new ContentValues();
        npvars.put("PUBGUID",  pubGuid);
        npvars.put("VARNAME",  name);
        npvars.put("VARVALUE", value);

	    String[] columns = new String[] {"PUBGUID",
				"VARNAME",
				};

	    String whereClause = "PUBGUID=? and VARNAME=?";      
	    cursor = db.query("CGPRIVATEVARS", //table
			columns,		// select columns
			whereClause,
	        new String[] { pubGuid, name },
			null, 	// groupby
			null, 	// having
			null      // orderby
			);

	    long ID;

	    if (cursor == null || (cursor.getCount() == 0)) {
	        ID = db.insert("CGPRIVATEVARS", null, npvars);
	    } else {
           ID = db.update("CGPRIVATEVARS", npvars,     
        		   "PUBGUID=? and VARNAME=?",
                           new String[] { pubGuid, name });
        	    }
	    cursor.close();
        return ID;
    }
 

    /**
     * After this, open() has to be called again before any other method uses db.
     */
    public void close() {
        dbHelper.close();
        db.close();
    }
    /**
     * Upserts the link between one publication and one banner, keyed on both guids. Returns the
     * new row id after an insert, or the update count.
     */
    public long savePubBanner(String pPubGuid, String pBannerGuid, String pValidThru, String pShowOnSubmenuSyn) {
    	Cursor cursor ;

    	ContentValues pubvalues = new ContentValues();
    	pubvalues.put("pubGUId", pPubGuid);
    	pubvalues.put("BANNERGUID", pBannerGuid);
    	pubvalues.put("VALIDTHRU", pValidThru);
    	pubvalues.put("SHOWONSUBMENUSYN", pShowOnSubmenuSyn);

        String[] columns = new String[] { "pubGUId",
                "BANNERGUID" };
        String whereClause = "pubGUId=? AND BANNERGUID=?";
        cursor = db.query("CGPUBBANNER",   // table
                columns,                // name of columns
                whereClause,       // where clause
                new String[] { pPubGuid, pBannerGuid },                  //where clause params
                null, 	// groupby
                null, 	// having
                null    // orderby
                );
        long ID;
        if (cursor == null || (cursor.getCount() == 0)) {
            ID = db.insert("CGPUBBANNER", null, pubvalues);
        } else {
            // PUBGUID here and pubGUId in the lookup name the same column, because SQLite column
            // names ignore case.
            ID = db.update("CGPUBBANNER", pubvalues,
                    "PUBGUID = ? AND BANNERGUID=?",
                    new String[] { pPubGuid, pBannerGuid } );
        }
        cursor.close();
        return ID;

    }    
    
    /**
     * Writes LEGALACCEPTED into every settings row, or inserts a row holding only that value when
     * the table is empty; the query only serves to count rows.
     */
    public void setLegalAccepted(String pLegalAccepted)
    {
    	Cursor cursor;
        ContentValues lvalues = new ContentValues();
        lvalues.put("LEGALACCEPTED", pLegalAccepted);
        
        cursor = db.query("CGSettings",
                new String[] {"legalAccepted",},
                null, null, null, null, null);
               
        if(cursor != null && cursor.getCount() > 0)
        {
        	db.update("CGSettings", lvalues, null, null);
        }
        else
        {
        	db.insert("CGSettings", null, lvalues);
        }

    }
    
    
    /**
     * Upserts the report spec keyed on eventId, with incidentSpec written through
     * putEncryptedString. pEventId is unboxed for the lookup and joined into the update's where
     * clause, so it must not be null. Returns the new row id after an insert, or the update count.
     */
    public long saveReportSpec(Integer pPubID,
            Integer pEventId,
            Integer pCancelCountdownSec,
            String pAlertText,
            String pAllowAnonymousYN,
            String pGetLocationYN,
            String pIncidentSpec
            )
    {
    	Cursor cursor;
        ContentValues evalues = new ContentValues();
        evalues.put("pubId", pPubID);
        evalues.put("eventId", pEventId);
        evalues.put("cancelCountdownSec", pCancelCountdownSec);
        evalues.put("alertText", pAlertText);
        evalues.put("allowAnonymousYN", pAllowAnonymousYN);
        evalues.put("getLocationYN", pGetLocationYN);
        putEncryptedString(evalues, "incidentSpec", pIncidentSpec);
        
        long ID;

        cursor = db.query("CGReportSpec",
        		new String[] { "eventId" },
        		"eventId=?",
        		new String[]{ Integer.toString(pEventId) }, 
        		null,
        		null,
        		null 
        		);
        
        if (cursor == null || (cursor.getCount() == 0)) {
            //create a new row
            ID = db.insert("CGReportSpec", null, evalues);
        } else {
            // update
            ID = db.update("CGReportSpec", evalues, 
                    "eventId=" + pEventId, null);
        }
        cursor.close();
        return ID;
    }
    
    public boolean columnExists(String table, String column) {
        Cursor cursor;
        String query;
        boolean returnValue;
        query = "PRAGMA table_info(" + table + ")";

        cursor = db.rawQuery(query, null);
        
        returnValue = false;
        if ( cursor.moveToFirst() ) {
            while(!cursor.isAfterLast()) {
                int columnNameIndex ;
                String tableColumn ;
                columnNameIndex = cursor.getColumnIndex("name");
                tableColumn = cursor.getString(columnNameIndex);

                // The loop has no break, so every row is read; the result does not change once a
                // match is found.
                if(tableColumn.equalsIgnoreCase(column)) {
                    returnValue = true;
                }
                cursor.moveToNext();
            }
        }
       
        cursor.close();

        return returnValue;
    }
    
    
    /**
     * Stores the email as Base64 of its UTF-8 bytes in ENCACCTEMAILADDR, the form getAccountEmail
     * decodes; no cipher is used, and "a@b" becomes the Base64 text YUBi. Updates every settings
     * row, or inserts one when the table is empty, and returns the update count or the new row id.
     */
    public long setEncryptedAccountEmail(String Email) {
        Cursor cursor;

        ContentValues args = new ContentValues();
        args.put("ENCACCTEMAILADDR",
                 Base64.encodeToString(Email.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                );

        // update the settings row if it exists, otherwise insert a new one
        cursor = db.query("CGSettings", 
                new String[] {"ENCACCTEMAILADDR",} ,
                null, null, null, null, null
                );

        long ID ;
        if ( cursor == null || (cursor.getCount() == 0)) {
            ID = db.insert("CGSettings", null, args);
        } else {
            // update existing row
            ID = db.update("CGSettings", args, null, null);
        }

        return ID; 
    }
  
    /**
     * Writes SIXDOTTHREEDOTONE into every settings row, or inserts one when the table is empty;
     * returns the update count or the new row id.
     */
    public long setSixDotThreeDotOne(String pSixDotThreeDotOne) {
        Cursor cursor;

        ContentValues args = new ContentValues();
        args.put("SIXDOTTHREEDOTONE", pSixDotThreeDotOne);

        // update the settings row if it exists, otherwise insert a new one
        cursor = db.query("CGSettings", 
                new String[] {"SIXDOTTHREEDOTONE",} ,
                null, null, null, null, null
                );

        long ID ;
        if ( cursor == null || (cursor.getCount() == 0)) {
            ID = db.insert("CGSettings", null, args);
        } else {
            // update existing row
            ID = db.update("CGSettings", args, null, null);
        }

        return ID; 
    }


    /**
     * Joins the cursor's column names, each wrapped in a td cell, without a surrounding tr;
     * columns a and b give <td>a</td><td>b</td>. It pairs with cursorValues, which produces cells
     * in the same column order.
     */
    public final String cursorHeaders(
		    Cursor aCursor
		    ) {
	    	String returnValue;
	    	
	    	returnValue = "";
	        for (int iCol = 0; iCol < aCursor.getColumnCount(); iCol++) {
	            returnValue += "<td>";
	            returnValue += aCursor.getColumnName(iCol);
	            returnValue += "</td>";
	        }
	    	
	    	return returnValue;
	    }
    	
   /**
    * Returns the distinct event ids at one sequence position within a publication, positioned on
    * the first match; both values are bound as text.
    */
   public Cursor queryEventBySeq(String pRelPubId, String pSequence) 
    		throws SQLException {

	    Cursor cursor;
 	    String[] columns = new String[] {
			"EVENTID",
			"SEQUENCE",
			"RELEVENTTOPUB"
	     };
		String whereClause = "RELEVENTTOPUB=? and SEQUENCE=?";     
	    cursor = db.query(true, "CGEvent", columns, whereClause,
	    		new String[] { String.valueOf(pRelPubId), String.valueOf(pSequence) }, null, null, null, null);
	    if ( cursor != null )
	      cursor.moveToFirst();
	    return cursor;

    }    

    /**
     * A column missing from the cursor counts as null, the same as a NULL value.
     */
    public boolean isColumnNull(Cursor cursor, String columnName){
        int index = cursor.getColumnIndex(columnName);

        if(index >= 0) {
            return cursor.isNull(index);
        }
        else {
            return true;
        }
    }

    /**
     * Creates the shared cipher only if no earlier open() did, then a new helper and writable
     * database. Returns this so that open() can be chained onto the constructor.
     */
    public CgDatabase open() throws SQLException {
        if(cipher == null) {
            cipher = new ColumnCipher(context, 1);
        }

        dbHelper = new IncidentDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Nulls the account email columns, ACCTPASSWORD, APPDEVGUID, PREFSPLAYBOOKS and
     * SIXDOTTHREEDOTONE in every settings row. It returns the cursor it queried first, which the
     * caller owns and must close, as clearAll does.
     */
    public Cursor clearSettings() {
        Cursor cursor;

        cursor =db.query("CGSettings",
                new String[] {
                        "ENCACCTEMAILADDR",
                        "ACCTPASSWORD",
                        "APPDEVGUID"
                },
                null, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            ContentValues pvalues = new ContentValues();
            pvalues.putNull("ENCACCTEMAILADDR");
            pvalues.putNull("ACCTEMAILADDR");
            pvalues.putNull("ACCTPASSWORD");
            pvalues.putNull("APPDEVGUID");
            pvalues.putNull("PREFSPLAYBOOKS");
            pvalues.putNull("SIXDOTTHREEDOTONE");

            db.update("CGSettings", pvalues, null, null);
        }
        return cursor;
    }

    /**
     * First start with no plans and no account: deletes the plan rows, form variables and banners
     * and nulls the account fields. LEGALACCEPTED, FCMTOKEN and waiting reports stay.
     */
    public void clearAll() {
        db.delete("CGPUBLICATION", null, null);
        db.delete("CGEVENT", null, null);
        db.delete("CGREPORTSPEC", null, null);
        db.delete("CGCONTACT", null, null);
        db.delete("CGPRIVATEVARS", null, null);
        // clearSettings returns an open cursor, which is closed here at once.
        clearSettings().close();
        // It runs after the publications are deleted, so cleanOrphanBanners finds no publication
        // guids and removes every link and then every banner.
        clearSession();
    }

    /**
     * Inserts the one settings row that the settings readers expect, when the table is empty.
     */
    public void initialize() {
        Cursor cursor = db.query("CGSettings", new String[] {"_ID"}, null, null, null, null, null);
        if (cursor.getCount() == 0) {
            // The nullColumnHack LEGALACCEPTED lets SQLite insert a row from empty values, because
            // an INSERT that names no column is not valid SQL.
            db.insert("CGSettings", "LEGALACCEPTED", new ContentValues());
        }
        cursor.close();
    }

    /**
     * Stores the app PIN in PLANPIN; null or "" means no PIN. Updates every settings row, or inserts
     * one when the table is empty.
     */
    public long setPasscode(String pPasscode) {
        ContentValues args = new ContentValues();
        args.put("PLANPIN", pPasscode);

        Cursor cursor = db.query("CGSettings", new String[] {"PLANPIN"}, null, null, null, null, null);
        long lReturnValue;
        // update with a null where clause changes every settings row, which the table keeps at
        // one.
        if (cursor.getCount() > 0) {
            lReturnValue = db.update("CGSettings", args, null, null);
        } else {
            lReturnValue = db.insert("CGSettings", null, args);
        }
        cursor.close();
        return lReturnValue;
    }

    /**
     * The PIN stored by setPasscode, or "" when there is none.
     */
    public String getPasscode() {
        Cursor cursor = db.query("CGSettings", new String[] {"PLANPIN"}, null, null, null, null, null);
        String returnValue = "";
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            // Only PLANPIN is selected, so there is no X_ twin and a NULL PIN reads as "" through
            // getColumnValue.
            returnValue = getColumnValue(cursor, "PLANPIN");
        }
        cursor.close();
        return returnValue;
    }

    /**
     * The rest of a sign-out after clearSettings: the app banner and the banners no plan links.
     */
    public void clearSession() {
        // The app banner is stored as an empty string, not NULL.
        setAppBanner("");
        cleanOrphanBanners();
    }

    /**
     * Writes ISENCRYPTEDYN into every settings row, or inserts one when the table is empty;
     * returns the update count or the new row id.
     */
    public long setIsEncrypted(String pIsEncryptedYN)
    {
        Cursor cursor;
        ContentValues lvalues = new ContentValues();
        lvalues.put("ISENCRYPTEDYN", pIsEncryptedYN);

        cursor = db.query("CGSettings",
                new String[] {"ISENCRYPTEDYN",},
                null, null, null, null, null);

        long lReturnValue;
        if(cursor != null && cursor.getCount() > 0) {
            lReturnValue = db.update("CGSettings", lvalues, null, null);
        }
        else {
            lReturnValue = db.insert("CGSettings", null, lvalues);
        }
        return lReturnValue;
    }

    /**
     * Inserts a placeholder library publication for the guid unless the lookup finds one. The
     * title "Library", the password "not needed" and REFPASS are encrypted, and REFGUID is stored
     * lowercased. authType is "refugis" when pAuthMode starts with "user" in any case, so
     * "UserPass" qualifies, and "refpass" otherwise. The row takes the row count plus one as its
     * SEQUENCE.
     */
    public long addLibraryPublication(String pPubGuid, String pRefGuid, String pRefPass, String pAuthMode) {
        Cursor lPubCursor = queryPublicationByGuid(pPubGuid.toLowerCase());
        long lReturnValue;
        if (lPubCursor.getCount() == 0) {
            ContentValues init = new ContentValues();
            putEncryptedString(init, "pubTitle", "Library");
            init.put("pubGUId", pPubGuid);
            init.put("authType", pAuthMode.toLowerCase().startsWith("user") ? "refugis" : "refpass");
            putEncryptedString(init, "password", "not needed");
            putEncryptedString(init, "REFPASS", pRefPass);
            init.put("REFGUID", pRefGuid.toLowerCase());
            init.put("version", Integer.valueOf(1));
            init.put("LAYOUT", "grid");
            init.put("orgId", Integer.valueOf(-1));
            init.put("UPDATEAVAILABLE", "N");
            Cursor countCursor = db.query("CGPublication", new String[] {"pubId"}, null, new String[] { }, null, null,
                    null);
            int ic = countCursor != null ? countCursor.getCount() : 0;
            countCursor.close();
            init.put("SEQUENCE", Integer.valueOf(ic + 1));
            lReturnValue = db.insert("CGPublication", null, init);
        } else {
            // 0 signals that nothing was inserted; a real insert returns the new row id, or -1
            // when it fails.
            lReturnValue = 0L;
        }
        lPubCursor.close();
        return lReturnValue;
    }

    /**
     * Replaces any publication with the same guid: it first deletes that row with its events and
     * report specs, then inserts a minimal row with the title and password encrypted. A non-null
     * pSequence must parse as an integer, or NumberFormatException is thrown.
     */
    public long insertPublication(String pubTitle, String pubGuid, String authType, String password, String pSequence,
            Integer pubVersion, Integer orgId) {
        int sequenceValue;
        if (pSequence != null) {
            sequenceValue = Integer.parseInt(pSequence);
        } else {
            sequenceValue = -1;
        }
        // an existing publication with the same guid is replaced
        Cursor lPubCursor = queryPublicationByGuid(pubGuid);
        if (lPubCursor.getCount() > 0) {
            lPubCursor.moveToFirst();
            deletePublicationData(pubGuid);
        }
        ContentValues init = new ContentValues();
        putEncryptedString(init, "pubTitle", pubTitle);
        init.put("pubGUId", pubGuid);
        init.put("authType", authType);
        putEncryptedString(init, "password", password);
        init.put("version", pubVersion);
        init.put("LAYOUT", "grid");
        init.put("orgId", orgId);
        init.put("UPDATEAVAILABLE", "N");
        Integer sequence;
        // A parsed value of 0 or more is used as given, so "3" gives 3. Null or a negative value
        // gives the row count plus one, counted after the delete, so two remaining rows give 3.
        if (sequenceValue > -1) {
            sequence = sequenceValue;
        } else {
            int ic = 0;
            Cursor countCursor = db.query("CGPublication", new String[] {"pubId"}, null, new String[] { }, null, null,
                    null);
            if (countCursor != null) {
                ic = countCursor.getCount();
            }
            countCursor.close();
            ic++;
            sequence = ic;
        }
        init.put("SEQUENCE", sequence);
        return db.insert("CGPublication", null, init);
    }

    /**
     * Deletes a publication by guid, along with the report specs and events that reference its
     * PUBID. When the guid matches nothing, only the publication delete runs, and it removes
     * nothing. Returns whether at least one publication row was deleted.
     */
    public boolean deletePublicationData(String pPubGuid) {

        Cursor lPubCursor;
        String lPubId ;

        // Get the publication id for the specified publication guid
        lPubCursor = queryPublicationByGuid(pPubGuid);
        if(lPubCursor.getCount() > 0 && lPubCursor.moveToFirst()) {
            lPubId = getColumnValue(lPubCursor, "PUBID");
        } else {
            lPubId = "" ;
        }
        lPubCursor.close();
        // An empty id means no matching publication, so the child deletes are skipped rather than
        // run with an empty id in the SQL.
        if(lPubId.length() > 0 ) {
            db.delete("CGReportSpec",
                    "PUBID=" + lPubId,
                    null);


            db.delete("CGEvent",
                    "RELEVENTTOPUB=" + lPubId,
                    null);
        }

        return db.delete("CGPublication",
                "pubGUId= ?",
                new String[] { String.valueOf(pPubGuid) }) > 0;
    }

    /**
     * deletePublicationData already deletes the publication row, so the second delete normally
     * finds nothing and the result comes from removed.
     */
    public boolean removePublication(String pPubGuid) {
        boolean removed = deletePublicationData(pPubGuid);
        return db.delete("CGPublication",
                "pubGUId= ?",
                new String[] { String.valueOf(pPubGuid) }) > 0 || removed;
    }

    /**
     * Returns a column as text, choosing between the plain column and its X_ twin. For text items
     * a non-null twin is decrypted with cipher.decryptText; otherwise the plain string is
     * returned. For the binary items the decrypted or plain bytes are returned as single-line
     * Base64. The result is "" when nothing usable is found; only the plain-text read after a NULL
     * twin can return null.
     */
    public String getColumnValue(Cursor cursor, String item) {
        int plainColumn = cursor.getColumnIndex(item);
        int encryptedColumn= cursor.getColumnIndex("X_" + item.toUpperCase());
        byte[] theBlob;

        // Only these five names are handled as bytes; any other item is read as text, so a new
        // blob column has to be added here to come back as Base64.
        boolean isBlobItem = item.equalsIgnoreCase("IMAGEDATA") ||
                item.equalsIgnoreCase("DIAGRAMDATA") ||
                item.equalsIgnoreCase("WATERMARKDATA") ||
                item.equalsIgnoreCase("CONTACTLIST") ||
                item.equalsIgnoreCase("ACTIONIMAGEDATA");

        if(encryptedColumn >= 0) {

            if (!cursor.isNull(encryptedColumn)) {
                if (!isBlobItem) {
                    int checkColumn = cursor.getColumnIndex("X_" + item.toUpperCase());
                    if (checkColumn >= 0 && !cursor.isNull(checkColumn)) {
                        return cipher.decryptText(cursor.getBlob(checkColumn));
                    }
                } else {
                    theBlob = getDecryptedBlob(cursor, item);
                    if (theBlob != null) {
                        // A decrypt that yields no bytes falls back to the plain column, so an
                        // empty decrypted image returns the unencrypted IMAGEDATA bytes instead.
                        if (theBlob.length == 0) {
                            // get blob data from legacy unencrypted column
                            theBlob = getBlobColumn(cursor, item);
                        }
                        if (theBlob.length > 0) {
                            return Base64.encodeToString(theBlob, Base64.NO_WRAP);
                        }
                    }
                }
            } else {
                if (!isBlobItem) {
                    int checkColumn = cursor.getColumnIndex("X_" + item.toUpperCase());
                    if (checkColumn >= 0 && !cursor.isNull(checkColumn)) {
                        return cipher.decryptText(cursor.getBlob(checkColumn));
                    }
                    // Get un-encrypted string data
                    return cursor.getString(cursor.getColumnIndex(item.toUpperCase()));
                }
                // Blob with a NULL twin: getBlobColumn sees the null twin and reads the plain
                // column under the name as given.
                theBlob = getBlobColumn(cursor, item);
                if (theBlob != null && theBlob.length > 0) {
                    return Base64.encodeToString(theBlob, Base64.NO_WRAP);
                }
            }

        } else if (!cursor.isNull(plainColumn)) {
            if (!isBlobItem) {
                return cursor.getString(plainColumn);
            }
            byte[] plainBytes = cursor.getBlob(plainColumn);
            if ((plainBytes != null) && (plainBytes.length > 0)) {
                return Base64.encodeToString(plainBytes, Base64.NO_WRAP);
            }
        }

        return "";
    }

    /**
     * Puts bytes into the uppercased item's X_ twin and nulls the plain column, or nulls both when
     * data is null or empty. Encryption uses javax Cipher with cipher.key(); if it throws, the
     * stack trace is printed and the twin is set to null while the plain column is still nulled.
     */
    public final void putEncryptedBlob(ContentValues contentValues, String item, byte[] data) {

        String destinationColumn = "X_" + item.toUpperCase();

        if((data != null) && (data.length > 0)) {
            contentValues.putNull(item.toUpperCase());
            ColumnCipher blobCipher = cipher;
            // Throws NullPointerException before encrypting when open() has never run; the plain
            // column is already nulled in contentValues by then.
            Objects.requireNonNull(blobCipher);
            byte[] encrypted;
            try {
                Cipher instance = Cipher.getInstance("AES");
                // The key is whatever blobCipher.key() returns. The transformation string names no
                // mode or padding, so the provider default applies, and any reader of these bytes
                // must use the same setting.
                instance.init(Cipher.ENCRYPT_MODE, blobCipher.key());
                encrypted = instance.doFinal(data).clone();
            } catch (Exception e) {
                e.printStackTrace();
                encrypted = null;
            }
            contentValues.put(destinationColumn, encrypted);
        } else {
            contentValues.putNull(item.toUpperCase());
            contentValues.putNull(destinationColumn);
        }
    }

    /**
     * Stores a text value in the column pair <ITEM> / X_<ITEM>, with names uppercased. The plain
     * column is always set to "", so old plain text is overwritten on every write. The twin gets
     * cipher.encrypt(value) when the value is non-empty and that call returns bytes; otherwise the twin
     * is null. Example: ("eventName", "x") puts EVENTNAME = "" and X_EVENTNAME = the returned
     * bytes.
     */
    public final void putEncryptedString(ContentValues contentValues, String item, String value) {

        String destinationColumn = "X_" + item.toUpperCase();
        contentValues.put(item.toUpperCase(), "");

        if((value != null) && (value.length() > 0)) {
            byte[] encrypted = cipher.encrypt(value);

            if(encrypted.length > 0) {
                contentValues.put(destinationColumn, encrypted);
                return;
            }
        }
        contentValues.putNull(destinationColumn);
    }



    /**
     * Rewrites every publication, event, report spec, contact and banner row. Each value is read
     * through getColumnValue, which prefers a decrypted twin, and written back through
     * putEncryptedString or putEncryptedBlob, with the plain column then emptied. Binary items
     * pass through as Base64 text and are decoded back to bytes before they are written. A second
     * run reads the twins and writes them back in the same way.
     */
    public void migrateLegacyData() {
        Cursor cursor;
        Cursor contactCursor;
        Cursor legacyCursor;
        ContentValues cValues;

        String legacyImageData, legacyPass, legacyORGName, legacyPubTitle, legacyPubDetail,
                legacyPubAgreement, legacyRefPass, legacyEventDescription, legacyEventDiagramData,
                legacyResponderHTML, legacyEventName, legacyEventImageData, legacyResponderTitle;

        int relEventToPub, eventId, pubId;

        // A null projection selects all columns, twins included, so getColumnValue can read either
        // form.
        cursor = db.query("CGPublication", null, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {

                cValues = new ContentValues();

                legacyImageData = getColumnValue(cursor, "IMAGEDATA");
                legacyPass = getColumnValue(cursor, "PASSWORD");
                legacyORGName = getColumnValue(cursor, "ORGNAME");
                legacyPubTitle = getColumnValue(cursor, "PUBTITLE");
                legacyPubDetail = getColumnValue(cursor, "PUBDETAIL");
                legacyPubAgreement = getColumnValue(cursor, "CONTENTOWNERSHIP");
                legacyRefPass = getColumnValue(cursor, "REFPASS");
                pubId = cursor.getInt(cursor.getColumnIndex("PUBID"));

                // Encrypt Legacy Data
                putEncryptedBlob(cValues, "imageData", Base64.decode(legacyImageData, Base64.NO_WRAP));
                putEncryptedString(cValues, "password", legacyPass);
                putEncryptedString(cValues, "orgName", legacyORGName);
                putEncryptedString(cValues, "pubTitle", legacyPubTitle);
                putEncryptedString(cValues, "pubDetail", legacyPubDetail);
                putEncryptedString(cValues, "contentOwnership", legacyPubAgreement);
                putEncryptedString(cValues, "REFPASS", legacyRefPass);

                // These puts replace values the helpers set under the same keys, since
                // ContentValues keeps the last put per key; IMAGEDATA ends up "" instead of the
                // null that putEncryptedBlob wrote.
                cValues.put("IMAGEDATA", "");
                cValues.put("PASSWORD", "");
                cValues.put("ORGNAME", "");
                cValues.put("PUBTITLE", "");
                cValues.put("PUBDETAIL", "");
                cValues.put("CONTENTOWNERSHIP", "");
                cValues.put("REFPASS", "");

                db.update("CGPublication",
                        cValues,
                        "pubId=" + pubId,
                        null);

                cursor.moveToNext();
            }
        }
        cursor.close();

        // Migrate events data
        legacyCursor = db.query("CGEvent",
                new String [] {
                    "_id",
                    "eventId",
                    "sequence",
                    "relEventToPub",
                    "imageDescr",
                    "diagramType",
                    "diagramDescr",
                    "eventDescription",
                    "imageType",
                    "eventName",
                    "diagramData",
                    "imageData",
                    "diagramLabel",
                    "CONTACTLIST",
                    "ACTIONIMAGEDATA",
                    "ACTIONIMAGEDESCR",
                    "ACTIONIMAGETYPE",
                    "RESPONDERHTML",
                    "ALTACTION",
                    "X_EVENTDESCRIPTION",
                    "X_DIAGRAMDATA",
                    "X_RESPONDERHTML",
                    "X_EVENTNAME",
                    "X_ACTIONIMAGEDATA",
                    "X_IMAGEDATA"},
                null, null, null, null,
                "eventID");

        // Events are read with both plain and X_ columns so getColumnValue can choose between
        // them, and each row is updated by its eventID.
        if ((legacyCursor != null) && (legacyCursor.getCount() > 0)) {
            legacyCursor.getCount();
            if (legacyCursor.moveToFirst()) {
                while(!legacyCursor.isAfterLast()) {
                    cValues = new ContentValues();

                    eventId = legacyCursor.getInt(legacyCursor.getColumnIndex("EVENTID"));
                    legacyEventDescription = getColumnValue(legacyCursor, "EVENTDESCRIPTION");
                    legacyResponderHTML = getColumnValue(legacyCursor, "RESPONDERHTML");
                    legacyEventName = getColumnValue(legacyCursor, "EVENTNAME");
                    legacyEventDiagramData = getColumnValue(legacyCursor, "DIAGRAMDATA");
                    legacyEventImageData = getColumnValue(legacyCursor, "IMAGEDATA");

                    // Encrypt the data
                    putEncryptedBlob(cValues, "diagramData", Base64.decode(legacyEventDiagramData, Base64.NO_WRAP));
                    putEncryptedBlob(cValues, "imageData", Base64.decode(legacyEventImageData, Base64.NO_WRAP));
                    putEncryptedString(cValues, "eventDescription", legacyEventDescription);
                    putEncryptedString(cValues, "RESPONDERHTML", legacyResponderHTML);
                    putEncryptedString(cValues, "eventName", legacyEventName);

                    cValues.put("EVENTDESCRIPTION", "");
                    cValues.put("RESPONDERHTML", "");
                    cValues.put("EVENTNAME", "");
                    cValues.put("DIAGRAMDATA", "");
                    cValues.put("IMAGEDATA", "");

                    db.update("CGEvent",
                        cValues,
                        "eventID=" + eventId,
                        null);

                    legacyCursor.moveToNext();
                }

            }
        }
        legacyCursor.close();

        // Migrate the report specs
        legacyCursor = queryReportSpecs();
        // queryReportSpecs includes X_INCIDENTSPEC, so a spec already stored in the twin is read
        // back decrypted.
        if ((legacyCursor != null) && (legacyCursor.getCount() > 0) && legacyCursor.moveToFirst()) {
            while(!legacyCursor.isAfterLast()) {
                cValues = new ContentValues();

                eventId = legacyCursor.getInt(legacyCursor.getColumnIndex("EVENTID"));

                // Encrypt the data
                putEncryptedString(cValues, "incidentSpec",
                                   getColumnValue(legacyCursor, "INCIDENTSPEC"));

                // It repeats the "" that putEncryptedString already put for INCIDENTSPEC.
                cValues.put("INCIDENTSPEC", "");

                db.update("CGReportSpec",
                        cValues,
                        "eventID=" + eventId,
                        null);

                legacyCursor.moveToNext();
            }
        }
        legacyCursor.close();

        // Fix Contact data
        contactCursor = db.query("CGContact",
                                new String[] {
                    "_id",
                    "sequence",
                    "relContactToEvent",
                    "responderOrganization",
                    "commMethodDescr",
                    "instructions",
                    "responderName",
                    "commNumOrAddr",
                    "responderTitle",
                    "contactList",
                    "X_RESPONDERNAME",
                    "X_INSTRUCTIONS",
                    "X_COMMMETHODDESCR",
                    "X_RESPONDERORGANIZATION",
                    "X_COMMNUMORADDR",
                    "X_RESPONDERTITLE"
                },
                null, null, null, null,
                "sequence");

        // Contacts are updated one at a time by the _id read from the same cursor row.
        if ((contactCursor != null) && (contactCursor.getCount() > 0) && contactCursor.moveToFirst()) {
            while(!contactCursor.isAfterLast()) {
                cValues = new ContentValues();

                relEventToPub = contactCursor.getInt(contactCursor.getColumnIndex("RELCONTACTTOEVENT"));

                // The event-named locals are reused for contact fields; each one holds the value
                // named in its own getColumnValue call.
                legacyEventDescription = getColumnValue(contactCursor, "RESPONDERNAME");
                legacyResponderHTML = getColumnValue(contactCursor, "INSTRUCTIONS");
                legacyEventName = getColumnValue(contactCursor, "COMMMETHODDESCR");
                legacyEventDiagramData = getColumnValue(contactCursor, "RESPONDERORGANIZATION");
                legacyEventImageData = getColumnValue(contactCursor, "COMMNUMORADDR");
                legacyResponderTitle = getColumnValue(contactCursor, "RESPONDERTITLE");

                // Encrypt the data
                putEncryptedString(cValues, "responderName", legacyEventDescription);
                putEncryptedString(cValues, "instructions", legacyResponderHTML);
                putEncryptedString(cValues, "commMethodDescr", legacyEventName);
                // The lower-case name still maps to RESPONDERORGANIZATION and
                // X_RESPONDERORGANIZATION, because putEncryptedString uppercases it.
                putEncryptedString(cValues, "responderorganization", legacyEventDiagramData);
                putEncryptedString(cValues, "commNumOrAddr", legacyEventImageData);
                putEncryptedString(cValues, "responderTitle", legacyResponderTitle);

                cValues.put("RESPONDERNAME", "");
                cValues.put("INSTRUCTIONS", "");
                cValues.put("COMMMETHODDESCR", "");
                cValues.put("RESPONDERORGANIZATION", "");
                cValues.put("COMMNUMORADDR", "");
                cValues.put("RESPONDERTITLE", "");

                db.update("CGContact",
                    cValues,
                    "_id=?",
                    new String[] { contactCursor.getString(contactCursor.getColumnIndex("_ID")) });

                contactCursor.moveToNext();
            }
        }
        contactCursor.close();

        // Fix Banner data
        cursor = queryBanners();
        // queryBanners selects IMAGEDATA and X_IMAGEDATA, so the image read prefers the decrypted
        // twin; rows are updated by guid.
        if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                cValues = new ContentValues();

                String bannerId = getColumnValue(cursor, "BANNERGUID");

                // Encrypt Legacy Data
                putEncryptedBlob(cValues, "imageData", Base64.decode(getColumnValue(cursor, "IMAGEDATA"), Base64.NO_WRAP));
                cValues.put("IMAGEDATA", "");

                db.update("CGBANNER",
                        cValues,
                        "bannerGUID=?",
                        new String[]{ bannerId });
                cursor.moveToNext();
            }
        }
        cursor.close();

    }

    /**
     * Sets UpdateAvailable to 'Y' on the publication with this guid; savePublication puts it back
     * to 'N' the next time that publication is saved. SQL errors are printed and ignored.
     */
    public void markUpdateAvailable(String pPubGuid) {
        try {
            db.execSQL("update CGPublication set UpdateAvailable = 'Y' where PubGUID = ?", new String[] { pPubGuid });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
 
    /**
     * Builds one HTML table row body from the current cursor row. Nulls show as "--null--" and the
     * listed binary columns as "--blob--". Text longer than aMaxCharacters is HTML-escaped and
     * then cut, so an entity can be split. With a limit of 5, "a<b>cdef" becomes "a&lt;". Text
     * within the limit is inserted unescaped. A null aMaxCharacters fails on unboxing, which the
     * catch turns into an empty cell.
     */
    public final String cursorValues(
		    Cursor aCursor,
		    Integer aMaxCharacters
		    ) {
	    	String returnValue;
	    	
	    	returnValue = "";
	        for (int iCol = 0; iCol < aCursor.getColumnCount(); iCol++) {
	            String oneValue;

	            returnValue += "<td>";

	            try {
	            	if ( aCursor.isNull(iCol) ) {
	            		oneValue = "--null--";
	            	} else {
	            		// show images and diagrams as binary
	            		Integer iMaxLength;
	            		// This test comes after the null test, so a NULL image cell shows --null--
	            		// rather than --blob--.
	            		if ( ( 
	            				(aCursor.getColumnName(iCol).equalsIgnoreCase("ACTIONIMAGEDATA")) 
	            				) ||
	            			( 
	            				(aCursor.getColumnName(iCol).equalsIgnoreCase("X_ACTIONIMAGEDATA")) 
	            				) ||
	            			( 
	                				(aCursor.getColumnName(iCol).equalsIgnoreCase("DIAGRAMDATA")) 
	                				) ||
	            			( 
	                				(aCursor.getColumnName(iCol).equalsIgnoreCase("X_DIAGRAMDATA")) 
	                				) ||
	            			( 
	            					(aCursor.getColumnName(iCol).equalsIgnoreCase("CONTACTLIST")) 
	            					) ||
	            			( 
	                				(aCursor.getColumnName(iCol).equalsIgnoreCase("IMAGEDATA")) 
	                				) ||
	            			( 
	                				(aCursor.getColumnName(iCol).equalsIgnoreCase("X_IMAGEDATA")) 
	                				) || 
	            			( 
	                				(aCursor.getColumnName(iCol).equalsIgnoreCase("WATERMARKDATA")) 
	                				) 	
	            			){
	            			oneValue = "--blob--";
	            		} else {
	            			iMaxLength = aMaxCharacters;
	            			oneValue = aCursor.getString(iCol);
	            			// Text no longer than the limit is left as read; with a limit of 10,
	            			// "abc" stays "abc".
	            			if ( oneValue.length() > iMaxLength ) {
	            			    oneValue = TextUtils.htmlEncode(oneValue);
	            				oneValue = oneValue.substring(0, iMaxLength);
	            			}
	            		}
	            	}
	                returnValue += oneValue;
	            } catch (Exception e) {
	                // unreadable values are left empty
	            }

	            returnValue += "</td>";
	        }
	    	
	    	return returnValue;
	    }
    
    /**
     * Deletes the links before the banners; SQL errors are printed and the method returns
     * normally.
     */
    public void deleteAllBanners()
    {
    	try{
    		db.execSQL("DELETE FROM CGPUBBANNER");
    		db.execSQL("DELETE FROM CGBANNER");
    	}
    	catch(SQLException e){
    		e.printStackTrace();
    	}    	
    }

    /**
     * Returns the events of one EVENTTYPE across all publications, with the twins for name,
     * description and image; the cursor is not moved.
     */
    public Cursor queryEventsByType(String pEventType) throws SQLException {
        String[] columns = new String[] {
                "_id",
                "imageType",
                "imageData",
                "X_imageData",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "sequence",
                "eventDescription",
                "X_EVENTDESCRIPTION",
                "altAction",
                "eventType"
        };
        return db.query("CGEvent", columns, "EVENTTYPE=?", new String[] { pEventType }, null, null, null, null);
    }

    /**
     * Returns non-library publications ordered by sequence. The IS NULL test is needed because
     * ISLIBRARYFLAG != 'Y' is not true for NULL in SQL, so rows without a flag would otherwise be
     * dropped.
     */
    public Cursor queryPublicationTitles() throws SQLException {
        String columns[] = new String[] {
                "_id",
                "PubTitle",
                "X_PubTitle",
                "OrgName",
                "X_OrgName"
        };
        return db.query("CGPublication", columns,
                "(ISLIBRARYFLAG is null) or (ISLIBRARYFLAG != 'Y')",
                null,
                null,
                null,
                "sequence");
    }

    /**
     * Writes APPBANNER into every settings row, or inserts one when the table is empty; returns
     * the update count or the new row id.
     */
    public long setAppBanner(String pAppBanner) {
        ContentValues args = new ContentValues();
        args.put("APPBANNER", pAppBanner);

        Cursor cursor = db.query("CGSettings",
                new String[] {"APPBANNER"},
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            return db.update("CGSettings", args, null, null);
        }
        return db.insert("CGSettings", null, args);
    }

    /**
     * Returns all publications, library ones included, ordered by sequence, with the twins for
     * title, detail, org name and image.
     */
    public Cursor queryAllPublications() throws SQLException {
        String columns[] = new String[] {
                "_id",
                "PubID",
                "PubGUID",
                "PubTitle",
                "X_PUBTITLE",
                "PubDetail",
                "X_PUBDETAIL",
                "Version",
                "LastUpdate",
                "OrgName",
                "X_OrgName",
                "ImageFormat",
                "ImageData",
                "X_ImageData",
                "UpdateAvailable",
                "ISLIBRARYFLAG",
                "DEPENDPUBGUIDLIST",
                "OrgID"
        };
        return db.query("CGPublication", columns,
                null,
                null,
                null,
                null,
                "sequence");
    }

    /**
     * Updates every link row of the publication and replaces its BANNERGUID too, unlike
     * savePubBanner, which keys on both guids; when no row matches, nothing is inserted. SQL
     * errors are printed and ignored.
     */
    public void updatePubBanner(String pPubGuid, String pBannerGuid, String pValidThru, String pShowOnSubmenuSyn) {
        try {
            db.execSQL("update CGPUBBANNER SET VALIDTHRU = ?, BANNERGUID = ?, SHOWONSUBMENUSYN = ? where PUBGUID = ?",
                    new String[] { pValidThru, pBannerGuid, pShowOnSubmenuSyn, pPubGuid });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same filter and ordering as queryPublicationTitles, with the list columns and sequence
     * added.
     */
    public Cursor queryPublications() throws SQLException {
        String columns[] = new String[] {
                "_id",
                "PubID",
                "PubGUID",
                "PubTitle",
                "X_PubTitle",
                "PubDetail",
                "X_PUBDETAIL",
                "Version",
                "LastUpdate",
                "OrgName",
                "X_OrgName",
                "ImageFormat",
                "ImageData",
                "X_ImageData",
                "UpdateAvailable",
                "ISLIBRARYFLAG",
                "sequence",
                "OrgID"
        };
        return db.query("CGPublication", columns,
                "(ISLIBRARYFLAG is null) or (ISLIBRARYFLAG != 'Y')",
                null,
                null,
                null,
                "sequence");
    }

    /**
     * Like queryPublications, but orderBy goes straight into ORDER BY, for example "sequence
     * DESC"; null leaves the order to SQLite.
     */
    public Cursor queryPublicationsOrdered(String orderBy) throws SQLException {
        String columns[] = new String[] {
                "_id",
                "PubID",
                "PubGUID",
                "PubTitle",
                "X_PubTitle",
                "PubDetail",
                "X_PUBDETAIL",
                "Version",
                "LastUpdate",
                "OrgName",
                "X_OrgName",
                "ImageFormat",
                "ImageData",
                "X_ImageData",
                "UpdateAvailable",
                "ISLIBRARYFLAG",
                "sequence",
                "OrgID"
        };

        String selection = "(ISLIBRARYFLAG is null) or (ISLIBRARYFLAG != 'Y')";
        return db.query("CGPublication", columns,
                        selection,
                        null,
                        null,
                        null,
                        orderBy);
    }
    
    
    /**
     * Returns all report specs ordered by eventId, with the X_INCIDENTSPEC twin; migrateLegacyData
     * reads them through this query.
     */
    public Cursor queryReportSpecs() throws SQLException {
        String columns[] = new String[] {
                "pubId",
                "eventId",
                "cancelCountdownSec",
                "alertText",
                "allowAnonymousYN",
                "getLocationYN",
                "incidentSpec",
                "X_INCIDENTSPEC"
        };

        return db.query("CGReportSpec", columns,
                        null,
                        null,
                        null,
                        null,
                        "eventId");
    }
    

    /**
     * Returns the events of one publication ordered by sequence. The id is joined into the where
     * clause, and a null id gives relEventToPub=null, which matches no row.
     */
    public Cursor queryEventsByRelPub(Integer pPubId) throws SQLException {
        String columns[] = new String[] {
                "_id",
                "imageType",
                "imageData",
                "X_imageData",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "sequence",
                "altAction",
                "eventType"
        };
        return db.query("CGEvent", columns,
                        "relEventToPub=" + pPubId,
                        null,
                null,
                null,
                "sequence");
    }


    /**
     * Returns one event with the same columns as queryEventsByRelPub; the id is joined into the
     * where clause as a literal.
     */
    public Cursor queryEventById(Integer pEventId) throws SQLException {
        String columns[] = new String[] {
                "_id",
                "imageType",
                "imageData",
                "X_imageData",
                "relEventToPub",
                "eventId",
                "eventName",
                "X_eventName",
                "sequence",
                "altAction",
                "eventType"
        };
        return db.query("CGEvent", columns,
                        "eventId=" + pEventId,
                        null,
                        null,
                        null,
                        "sequence");
    }

    /**
     * Returns every publication-banner link, positioned on the first row when there is one.
     */
    public Cursor queryPubBanners() throws SQLException {
        String columns[] = new String[] {
                "pubGUId",
                "BANNERGUID",
                "VALIDTHRU",
                "SHOWONSUBMENUSYN"
        };

        Cursor cursor =
                db.query("CGPUBBANNER", columns,
                        null,
                        null,
                        null,
                        null,
                        null);
        if(cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns every banner ordered by guid, with both image columns so getColumnValue can prefer
     * the twin; unlike queryPubBanners, the cursor is not moved.
     */
    public Cursor queryBanners() throws SQLException {

        String columns[] = new String[] {
                "BANNERGUID",
                "STATUS",
                "ACTION",
                "HTMLCONTENT",
                "IMAGEDATA",
                "IMAGETYPE",
                "IMAGEWIDTH",
                "IMAGEHEIGHT",
                "BANNERTEXTCOLOR",
                "BANNERBGCOLOR",
                "X_IMAGEDATA"
        };

        return db.query("CGBANNER",
                        columns,
                        null,
                        null,
                        null,
                        null,
                        "BANNERGUID");
    }

    /**
     * Returns the form guid, owning publication and EVENTNAME of one event. X_EVENTNAME is not
     * selected, so getColumnValue on this cursor returns the plain EVENTNAME, which saveEvent
     * leaves as "".
     */
    public Cursor queryEventFormInfo(Integer pEventId) throws SQLException {

        String columns[] = new String[] {
                "FORMGUID",
                "RELEVENTTOPUB",
                "EVENTNAME"
        };

        return db.query("CGEvent", columns,
                        "eventId=" + pEventId,
                        null,
                        null,
                        null,
                        null);
    }
}
