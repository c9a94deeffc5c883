/*
 * Renders one row per plan update from five parallel lists that must share indexes, with titles
 * giving ArrayAdapter its row count. Each getView inflates plan_update_list and prefixes the
 * version and dates with short labels. It shows the kind and install views only when their data
 * calls for it.
 */
package app.incaseof.support;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import java.util.ArrayList;

public class PlanUpdateListAdapter extends ArrayAdapter<String> {

  public final Activity activity;
  public ArrayList titles;
  public ArrayList versions;
  public ArrayList kinds;
  public ArrayList publishedDates;
  public ArrayList installedDates;
  public Typeface typeface;

  public PlanUpdateListAdapter(Activity context, ArrayList titles, final ArrayList versions,
      ArrayList kinds, ArrayList publishedDates, ArrayList installedDates, Typeface myTypeface) {
    super(context, R.layout.plan_update_list, titles);

    this.activity = context;
    this.titles = titles;
    this.versions = versions;
    this.kinds = kinds;
    this.publishedDates = publishedDates;
    this.installedDates = installedDates;
    this.typeface = myTypeface;
  }

  @Override
  public View getView(int position,View view,ViewGroup parent) {
    View rowView;
    LayoutInflater inflater;
    
    inflater=activity.getLayoutInflater();
    rowView=inflater.inflate(R.layout.plan_update_list, null,true);
    
    TextView txtTitle = (TextView) rowView.findViewById(R.id.pubTitle);
    TextView txtVersion = (TextView) rowView.findViewById(R.id.version);
    TextView txtPublished = (TextView) rowView.findViewById(R.id.lastPublished);
    TextView txtKind = (TextView) rowView.findViewById(R.id.isLibrary);
    TextView txtInstalled = (TextView) rowView.findViewById(R.id.installDate);
    
    final String title = titles.get(position).toString();
    // Prefixes turn raw values into readable labels: a version of 2.1 shows as "v. 2.1", and a
    // published value d shows as "published d".
    final String version = "v. " + versions.get(position).toString();
    final String kind = kinds.get(position).toString();
    final String published = "published " + publishedDates.get(position).toString();
    final String installed = "installed " + installedDates.get(position).toString();
    
    txtTitle.setTypeface(this.typeface);
    txtTitle.setText(title);
    txtVersion.setTypeface(this.typeface);
    txtVersion.setText(version);
    
    // The match is exact and case-sensitive, so only the value Library reveals the kind label. Any
    // other kind leaves the view at the visibility set in the layout.
    if (kind.equals("Library")) {
      txtKind.setVisibility(View.VISIBLE);
      txtKind.setTypeface(this.typeface);
      txtKind.setText(kind);
    }
    
    txtPublished.setTypeface(this.typeface);
    txtPublished.setText(published);
    
    // An empty install date keeps the install line at its layout visibility. Since each row is
    // freshly inflated, a visibility set for an earlier row never carries over.
    if (installedDates.get(position).toString().length() > 0) {
      txtInstalled.setVisibility(View.VISIBLE);
      txtInstalled.setTypeface(this.typeface);
      txtInstalled.setText(installed);
    }

    return rowView;
  }
}
