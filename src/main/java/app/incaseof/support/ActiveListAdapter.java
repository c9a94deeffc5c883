/*
 * Feeds a ListView from four parallel lists that must share indexes: names, last-updated texts,
 * plan names and unread counts. The name list also gives ArrayAdapter its row count. Each getView
 * call inflates list_active, reads the four entries at the row's position and applies the three
 * typefaces. It then shows an unread badge capped at "99+".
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

public class ActiveListAdapter extends ArrayAdapter<String> {

  public final Activity activity;
  public ArrayList listNames;
  public ArrayList lastUpdatedTexts;
  public ArrayList planNames;
  public ArrayList unreadCounts;
  public Typeface dateTypeface;
  public Typeface primaryTypeface;
  public Typeface planTypeface;

  /**
   * The lists are kept by reference, so the caller's later changes show on the next redraw.
   * listData is accepted but not stored.
   */
  public ActiveListAdapter(Activity context, ArrayList listNames, 
      final ArrayList listData, ArrayList lastUpdatedTexts, 
      ArrayList planNames, ArrayList unreadCounts,
      Typeface myTypeface, Typeface dTypeface, Typeface pTypeface) {
    super(context, R.layout.list_active, listNames);
    
    this.activity = context;
    this.listNames = listNames;
    this.lastUpdatedTexts = lastUpdatedTexts;
    this.planNames = planNames;
    this.unreadCounts = unreadCounts;
    this.primaryTypeface = myTypeface;
    this.dateTypeface = dTypeface;
    this.planTypeface = pTypeface;
  }

  @Override
  public View getView(int position,View view,ViewGroup parent) {
    View rowView;
    LayoutInflater inflater;
    
    inflater=activity.getLayoutInflater();
    // A fresh row is inflated on every call and the passed-in view is not reused, so no text or
    // visibility from an earlier row can carry into this one.
    rowView=inflater.inflate(R.layout.list_active, null,true);
    
    TextView txtName = (TextView) rowView.findViewById(R.id.listName);
    TextView txtUpdated = (TextView) rowView.findViewById(R.id.lastUpdated);
    TextView txtPlanName = (TextView) rowView.findViewById(R.id.planName);
    TextView txtUnreadCount = (TextView) rowView.findViewById(R.id.unreadCount);
    
    final String listName = listNames.get(position).toString();
    final String listLastUpdatedText = lastUpdatedTexts.get(position).toString();
    final String listPlanName = planNames.get(position).toString();
    final String unreadString = unreadCounts.get(position).toString();
    // parseInt throws NumberFormatException if the count entry is not a plain integer, so
    // unreadCounts must hold numbers or numeric strings.
    final int unreadCount = Integer.parseInt(unreadString);
    
    txtName.setTypeface(this.primaryTypeface);
    txtUpdated.setTypeface(this.dateTypeface);
    txtPlanName.setTypeface(this.planTypeface);
    txtUnreadCount.setTypeface(this.primaryTypeface);
    
    txtName.setText(listName);
    txtUpdated.setText(listLastUpdatedText);
    txtPlanName.setText(listPlanName);
    
    // Set unread message count
    txtUnreadCount.setVisibility(View.GONE);
    // Badge example: a count of 7 shows "7", and 100 or 150 shows "99+". A count of 0 or a
    // negative count leaves the badge hidden.
    if (unreadCount > 0) {
      if (unreadCount < 100) { // less than 100 messages
        txtUnreadCount.setText(unreadString);
      } else { // more than 100 messages
        txtUnreadCount.setText("99+");
      }
      
      txtUnreadCount.setVisibility(View.VISIBLE);
      
    } else { // if message count 0, then make it invisible
      txtUnreadCount.setVisibility(View.GONE);
    }
    
    return rowView;
  }

}
