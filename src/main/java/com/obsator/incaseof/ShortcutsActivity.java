/*
 * Builds a shortcut menu whose rows depend on what the local databases hold. It shows an
 * attachments row when queryEventsWithType returns rows, and an alert row when any type "A" event
 * has a description longer than 60 characters. It shows a reports row when CGReportSpec has rows,
 * and an add-playbook row every time. onCreate runs all the queries once and stores the counts,
 * plus the id, type and name needed for a single item, in fields that the row click listener reads
 * later. A count of one opens that item directly, a larger count opens a list screen, and zero
 * shows a toast.
 */
package com.obsator.incaseof;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;

import com.rallato.icc.hplusk.R;

import app.incaseof.support.DeviceHelper;
import app.incaseof.support.IncidentDatabaseHelper;
import app.incaseof.support.MenuClickListener;
import app.incaseof.support.MenuListAdapter;
import app.incaseof.support.ShortcutsDialogListener;
import app.incaseof.support.AlertCache;
import androidx.core.content.ContextCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import androidx.appcompat.app.AppCompatActivity;

public class ShortcutsActivity extends AppCompatActivity {

	/**
	 * Set once in onCreate; the click listener branches on exactly 1 versus more than 1.
	 */
	public int attachCount, panicCount;
	public Typeface typeface;
	public AppCompatButton playbooksButton, issuesButton,accessButton,alertsButton, moreButton;
	/**
	 * Parallel lists: entry i of labels is drawn with icon i, so every row must append to both, in
	 * menu order.
	 */
	public ArrayList labels, icons;

	/**
	 * Taken from the first attachment row only and used only when attachCount is 1.
	 */
	public String attachEventId = "", attachDiagramType = "";
	/**
	 * Overwritten by each qualifying alert row, so they hold the last one; used only when
	 * panicCount is 1.
	 */
	public String panicEventId = "", panicEventName = "";
	/**
	 * Sent to AddPubActivity as the "requestCode" extra, not as a startActivityForResult code.
	 */
	public int addPlaybookRequestCode = 301;
	public ListView menuList;
	public DeviceHelper appState;
	/**
	 * False until updateAlertsButton runs at the end of onCreate; forwarded as "areThereAlerts" to
	 * the attachment list, alert, report and add-playbook screens.
	 */
	public Boolean hasAlerts = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// keep the screen content out of screenshots
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.activity_shortcuts);

		appState = new DeviceHelper(getApplicationContext());
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		labels = new ArrayList();
		icons = new ArrayList();

		playbooksButton = findViewById(R.id.btnPlaybooks);
		issuesButton = findViewById(R.id.btnIssues);
		accessButton = findViewById(R.id.btnAccess);
		alertsButton = findViewById(R.id.btnAlerts);
		moreButton = findViewById(R.id.btnMore);

		playbooksButton.setOnClickListener(new MenuClickListener(this));
		issuesButton.setOnClickListener(new MenuClickListener(this));
		accessButton.setOnClickListener(new MenuClickListener(this));
		alertsButton.setOnClickListener(new MenuClickListener(this));
		moreButton.setOnClickListener(new MenuClickListener(this));

		int color = ContextCompat.getColor(this, R.color.iccBlue);
		accessButton.setTextColor(color);
		// Index 1 of getCompoundDrawables is the top drawable, and it is null when none is set, so
		// the layout must give btnAccess a top drawable or setTint throws NullPointerException.
		accessButton.getCompoundDrawables()[1].setTint(color);

		menuList = findViewById(R.id.menuShortcuts);

		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.list_active);

		menuList.setAdapter(adapter);

		CgDatabase cdb = new CgDatabase(this);
		cdb.open();

		Cursor eventAttach = cdb.queryEventsWithType();


		// Attachments
		attachCount = eventAttach.getCount();
		if (attachCount > 0) {
			labels.add(getString(R.string.attach));
			icons.add(R.drawable.ic_attachment);

			// The cursor is closed right after these reads, so the two values must be copied out
			// here.
			if (eventAttach.moveToFirst()) {
				attachEventId = cdb.getColumnValue(eventAttach, "EVENTID");
				attachDiagramType = cdb.getColumnValue(eventAttach, "DIAGRAMTYPE");
			}
		}
		eventAttach.close();
		cdb.close();

		// Check for ALERTS
		CgDatabase cdb2 = new CgDatabase(this);
		cdb2.open();
		Cursor eventPanic = cdb2.queryEventsByType("A");

		panicCount = 0;

		String eventDescription = "";

		// Loop through alert events
		if(eventPanic.getCount()>0){
			eventPanic.moveToFirst();

			// Only rows with descriptions over 60 characters count. For example, descriptions of
			// 10, 80 and 75 characters give panicCount 2, which later opens PanicActivity rather
			// than a single event.
			while (eventPanic.isAfterLast() == false) {

				eventDescription = (cdb2.getColumnValue(eventPanic, "EVENTDESCRIPTION"));
				if(eventDescription.length()>60) {
					panicCount = panicCount +1;
					panicEventId = (cdb2.getColumnValue(eventPanic, "EVENTID"));
					panicEventName = (cdb2.getColumnValue(eventPanic, "EVENTNAME"));
				}
				eventPanic.moveToNext();
			}
		}

		if (panicCount > 0) {
			labels.add(getString(R.string.panicAlert));
			icons.add(R.drawable.ic_offline_bolt);
		}
		eventPanic.close();
		cdb2.close();

		// REPORTS
		if (CgDatabase.cipher == null)
			CgDatabase.cipher = new com.google.android.gms.internal.measurement.ColumnCipher(this, 1);


		// CgDatabase.cipher is static and is created only when still null, so it is set once per
		// process before the report database is opened.
		SQLiteOpenHelper reportHelper = new IncidentDatabaseHelper(this);

		SQLiteDatabase db2 = reportHelper.getWritableDatabase();

		// read all report specs
		Cursor cur = db2.query("CGReportSpec",
				new String[] { "pubId", "eventId", "cancelCountdownSec", "alertText", "allowAnonymousYN", "getLocationYN", "incidentSpec", "X_INCIDENTSPEC" }, null, null, null, null, "eventId");

		// Only the row count decides whether the reports row appears; none of the selected columns
		// are read.
		int rptCount = cur.getCount();

		if (rptCount > 0) {
			labels.add(getString(R.string.reportsForms));
			icons.add(R.drawable.ic_warning);
		}

		cur.close();
		reportHelper.close();
		db2.close();

		// always show
		labels.add(getString(R.string.addPlaybook));
		icons.add(R.drawable.ic_download);

		if (labels.size() > 0) {
			MenuListAdapter adapter2 = new MenuListAdapter(this, labels, icons,  typeface);
			menuList.setAdapter(adapter2);
			float scaleFactor = this.getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding. At density 2.0, 5 * 2 + 0.5 = 10.5 gives 10 px
			// and 20 * 2 + 0.5 = 40.5 gives 40 px.
			int lrPadding = (int) (5 * scaleFactor + 0.5f);
			int vPadding = (int) (20 * scaleFactor + 0.5f);
			menuList.setPadding(lrPadding, vPadding, lrPadding, vPadding);
		}

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,

			long arg3) {
				Intent menuIntent;


				// The row's text is compared with the same string resources used to build labels,
				// through independent ifs, so a row matching none of them does nothing.
				String sel = menuList.getItemAtPosition(position).toString();

				String lbl = labels.get(position).toString();

				// launch associated activity

				// ATTACHMENTS //
				if (sel.equals(getString(R.string.attach))) {
					// attachEventId must hold an integer string here, or Integer.parseInt throws
					// NumberFormatException.
					if (attachCount == 1) {

						// check for document types
						int eventID = Integer.parseInt(attachEventId);

						// The comparison ignores case, so "PDF" and "pdf" both take the document
						// path. Any other type is treated as an image and passed by id to
						// DiagaramActivity.
						if (attachDiagramType.equalsIgnoreCase("pdf") ||
							attachDiagramType.equalsIgnoreCase("docx") ||
							attachDiagramType.equalsIgnoreCase("doc") ||
							attachDiagramType.equalsIgnoreCase("xlsx") ||
							attachDiagramType.equalsIgnoreCase("xls")
						) {

							CgDatabase cdb2 = new CgDatabase(ShortcutsActivity.this);
							cdb2.open();
							byte[] outPut;
							outPut = cdb2.getEventDiagramData(eventID);
							try

							{
								// Create a tmp file so a viewer app can read it
								File dir = ShortcutsActivity.this.getExternalCacheDir();
								if (dir == null)
									throw new IOException("External cache directory is not available");

								String extension = attachDiagramType.toLowerCase();

								// The name is fixed per extension, so each open reuses and
								// overwrites the same cache file. createNewFile leaves an existing
								// file in place, and FileOutputStream truncates it. For example,
								// type "DOCX" becomes icoDiagram.docx.
								File f = new File(dir, "icoDiagram." + extension);
								f.createNewFile();

								int size = outPut.length;

								FileOutputStream output = new FileOutputStream(f);

								try {
									output.write(outPut, 0, size);
								} finally {
									output.close();
								}

								if (f.exists()) {
									// getUriForFile requires the FileProvider whose authority is the
									// package name plus ".fileProvider" and whose paths cover the
									// external cache directory. Otherwise it throws IllegalArgumentException.
									Uri path = FileProvider.getUriForFile(ShortcutsActivity.this, appState.context.getPackageName() + ".fileProvider", f);
									Intent intent = new Intent(Intent.ACTION_VIEW);

									// Exactly one branch matches, because extension is one of the
									// five values accepted above. For example, "xls" gets
									// application/vnd.ms-excel.
									if (extension.equalsIgnoreCase("pdf"))
										intent.setDataAndType(path, "application/pdf");
									if (extension.equalsIgnoreCase("docx"))
										intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
									if (extension.equalsIgnoreCase("doc"))
										intent.setDataAndType(path, "application/msword");
									if (extension.equalsIgnoreCase("xlsx"))
										intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
									if (extension.equalsIgnoreCase("xls"))
										intent.setDataAndType(path, "application/vnd.ms-excel");

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// The viewer receives a content URI, not a file path, so it
									// needs this grant to read the file.
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									try { // send to appropriate app
										startActivity(intent);
									} catch (ActivityNotFoundException e) { // If the application used to open the file is not installed, display an Alert.
										AlertDialog.Builder adialog = new MaterialAlertDialogBuilder(ShortcutsActivity.this, 0);
										String msg1;

										adialog.setTitle("No " + extension + " File Viewer Installed");

										msg1 = "A file viewer for " + extension + " files could not be located on this device.";
										adialog.setMessage(msg1);

										adialog.setPositiveButton("OK", new ShortcutsDialogListener(ShortcutsActivity.this));

										adialog.show();
									}
								}
							} catch (IOException e1)

							{
								// A failed write is only logged, and the database is still closed
								// below.
								e1.printStackTrace();
							}

							cdb2.close();
						} else { // not a document so just show the image
							Intent diagramIntent = new Intent(ShortcutsActivity.this, DiagaramActivity.class);
							diagramIntent.putExtra("EventID", Integer.toString(eventID));

							startActivity(diagramIntent);
						}
					}
					else if (attachCount > 1) {
						menuIntent = new Intent(ShortcutsActivity.this, AttachmentActivity.class);
						menuIntent.putExtra("areThereAlerts", hasAlerts);
						startActivity(menuIntent);
					}
					else {
						Toast.makeText(ShortcutsActivity.this, getText(R.string.noAttachEvents), Toast.LENGTH_SHORT).show();
					}
				}

				// EVENTS //
				if (sel.equals(getString(R.string.panicAlert))) {
					Intent alertIntent;
					
					if (panicCount == 1) {
						alertIntent = new Intent(ShortcutsActivity.this, EventDetailActivity.class);

						// The extras are added only when the fields are non-empty, so
						// EventDetailActivity may receive neither when the row lacked them.
						if (panicEventId.length() > 0) {
							alertIntent.putExtra("EventID", panicEventId);
						}

						if (panicEventName.length() > 0) {
							alertIntent.putExtra("eventName", panicEventName);
						}

						alertIntent.putExtra("PubTitle", "Alert");
						alertIntent.putExtra("topBarColor", "ICCOrange");
						alertIntent.putExtra("areThereAlerts", hasAlerts);

						startActivity(alertIntent);
					}
					else if (panicCount > 1) {
						alertIntent = new Intent(ShortcutsActivity.this, PanicActivity.class);
						alertIntent.putExtra("topBarColor", "ICCOrange");
						alertIntent.putExtra("areThereAlerts", hasAlerts);
						startActivity(alertIntent);
					}
					else {
						Toast.makeText(ShortcutsActivity.this, getText(R.string.noPanicEvents), Toast.LENGTH_SHORT).show();
					}
				}

				// REPORTS //
				if (sel.equals(getString(R.string.reportsForms))) {
					Intent reportsIntent = new Intent(ShortcutsActivity.this, ReportListActivity.class);
					reportsIntent.putExtra("areThereAlerts", hasAlerts);

					startActivity(reportsIntent);
				}

				// ADD PLAYBOOK //
				if (sel.equals(getString(R.string.addPlaybook))) {
					try {
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
						// AddPubActivity opens only with an active connected network; otherwise a
						// dialog shows the noNetwork message.
						if (networkInfo != null && networkInfo.isConnected()) {
								menuIntent = new Intent(ShortcutsActivity.this, AddPubActivity.class);
								menuIntent.putExtra("requestCode", addPlaybookRequestCode);
								menuIntent.putExtra("areThereAlerts", hasAlerts);
								startActivity(menuIntent);
						} else {
							AlertDialog.Builder adialog = new MaterialAlertDialogBuilder(ShortcutsActivity.this, 0);

							adialog.setTitle(getString(R.string.app_name));
							adialog.setMessage(getString(R.string.noNetwork));
							adialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

							adialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

		CheckinSync checkins = new CheckinSync(this);
		checkins.sendCheckin("ShortcutsActivity");

		// Counts are refreshed first so that updateAlertsButton reads current values.
		new AlertCache(this).refreshCounts();
		updateAlertsButton();

	}

	public void updateAlertsButton() {
		AlertCache ac = new AlertCache(this);
		// Because of &&, the checklist and poll counts are not queried once an earlier count is
		// above zero. Any positive count turns the Alerts button and its top drawable red.
		if (ac.updateChatUnreadCount() <= 0 && ac.updateChecklistUnreadCount() <= 0 && ac.updatePollsUnansweredCount() <= 0) {
			hasAlerts = false;
		} else {
			int color = ContextCompat.getColor(this, R.color.notifyRed);
			alertsButton.setTextColor(color);
			alertsButton.getCompoundDrawables()[1].setTint(color);

			hasAlerts = true;
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// clear cache
		try {
			// Failures are only logged, so onDestroy still finishes.
			DeviceHelper.clearCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}



}
