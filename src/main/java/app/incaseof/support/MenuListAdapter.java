package app.incaseof.support;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * iconResIds holds Integer drawable ids parallel to titles. Which menu is being drawn is decided
 * from the activity's text, not a flag.
 */
public class MenuListAdapter extends ArrayAdapter<String> {

  public final Activity activity;
  public ArrayList titles;
  public ArrayList iconResIds;
  public Typeface typeface;

  public MenuListAdapter(Activity context, ArrayList titles, final ArrayList resourceIds, Typeface myTypeface) {
    super(context, R.layout.panic_list, titles);
    
    this.activity = context;
    this.titles = titles;
    this.iconResIds = resourceIds;
    this.typeface = myTypeface;
  }

  @Override
  public View getView(int position,View view,ViewGroup parent) {
    LayoutInflater inflater = activity.getLayoutInflater();
    View rowView = inflater.inflate(R.layout.panic_list, null,true);

    ImageView imageView = rowView.findViewById(R.id.panicListIcon);
    TextView txtTitle = rowView.findViewById(R.id.panicListItem);
    TextView alertCount = rowView.findViewById(R.id.chatCountUnread);
    TextView txtTaskCount = rowView.findViewById(R.id.taskCountUnread);
    TextView txtPollAlertCount = rowView.findViewById(R.id.pollsUnansweredCount);

    final String title = titles.get(position).toString();
    
    txtTitle.setTypeface(this.typeface);
    txtTitle.setText(title);
    // The (int) cast unboxes an Integer, so a non-Integer entry throws ClassCastException.
    imageView.setImageResource((int) iconResIds.get(position));
    
    txtTitle.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryText));
    imageView.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryText));
    
    // msg count to zero by default unless it is the alerts list
    txtTaskCount.setVisibility(View.GONE);
    alertCount.setVisibility(View.GONE);
    txtPollAlertCount.setVisibility(View.GONE);
    
    new StringBuilder().append("this is the context: ").append(activity);
    
    // if this is the Shortcuts menu, enlarge the row and tint the icon blue
    if (activity.toString().contains("Shortcuts")) {
      final float scale = activity.getResources().getDisplayMetrics().density;
      // Converts dp to px, with +0.5 rounding to nearest. At density 2.0, 5dp is 10px, 20dp is
      // 40px, 40dp is 80px and 17.5dp is 35px.
      final int rPadding = (int) (5 * scale + 0.5f);
      final int padding = (int) (20 * scale + 0.5f);
      final int dppx = (int) (40 * scale + 0.5f);
      
      rowView.setPadding(rPadding, padding, rPadding, padding);
      imageView.getLayoutParams().height = dppx;
      imageView.getLayoutParams().width = dppx;
      
      txtTitle.getLayoutParams().height = dppx;
      txtTitle.setPadding(0, (int) (17.5 * scale + 0.5), 0, 0);     
                
      imageView.setColorFilter(ContextCompat.getColor(activity, R.color.iccBlue));
      
    } // Shortcuts menu highlight
    
    // if this is the Alerts List, change the message count
    if (activity.toString().contains("Alerts")) {
      
      if (title.contains("Secure Chat")) {
        final int cCount = AlertCache.chatUnreadCount;
        
        // Same badge rule as the other counts: 1 to 99 shows the number and 100 and up shows
        // "99+".
        if (cCount > 0) {
          if (cCount < 100) { // less than 100 messages
              alertCount.setText(Integer.toString(cCount));
              alertCount.setVisibility(View.VISIBLE);
          } else { // more than 100 messages
            alertCount.setVisibility(View.VISIBLE);
            alertCount.setText("99+");
          }
        } else { // if message count 0, then make it invisible
          alertCount.setVisibility(View.GONE);
        }
      } // end Secure Chat Alert Count
      
      if (title.contains("Shared Checklist")) {
        final int tCount = AlertCache.checklistUnreadCount;
        
        if (tCount > 0) {
          if (tCount < 100) { // less than 100 messages
            txtTaskCount.setText(Integer.toString(tCount));
          } else { // more than 100 messages
            txtTaskCount.setText("99+");
          }
          
          txtTaskCount.setVisibility(View.VISIBLE);
          
        } else { // if message count 0, then make it invisible
          txtTaskCount.setVisibility(View.GONE);
        }
        
      } // end Checklist Alert Count
      
      if (title.contains("Polls")) {
        final int pollCount = AlertCache.pollsUnansweredCount;
        
        if (pollCount > 0) {
          if (pollCount < 100) { // less than 100 messages
              txtPollAlertCount.setText(Integer.toString(pollCount));
              txtPollAlertCount.setVisibility(View.VISIBLE);
          } else { // more than 100 messages
            txtPollAlertCount.setVisibility(View.VISIBLE);
            txtPollAlertCount.setText("99+");
          }
        } else { // if message count 0, then make it invisible
          txtPollAlertCount.setVisibility(View.GONE);
        }
      } // end Polls Alert Count      
    } // Alerts List Alert Count    
    return rowView;
  }

}
