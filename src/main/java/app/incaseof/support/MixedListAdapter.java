/*
 * Shows either an icon list or a poll list, chosen by the listType given to the constructor. The
 * constructor picks both the layout and the backing list handed to ArrayAdapter, which fixes the
 * row count. getView then switches on the same stored type to build each row from labels and
 * values.
 */
package app.incaseof.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallato.icc.hplusk.R;

import java.util.ArrayList;

public class MixedListAdapter  extends ArrayAdapter<String> {

  public final Activity activity;
  public ArrayList labels;
  public ArrayList values;
  public Typeface typeface;
  public final int layoutType;

  /**
   * Type 1 counts rows from values, and any other type counts from labels. Type 0 reads both lists
   * at each position, so values must be at least as long as labels.
   */
  public MixedListAdapter(Activity context, ArrayList labels, final ArrayList values, Typeface myTypeface, int listType) {
    // list type 1 shows polls and is backed by the values list
    super(context, listType != 1 ? R.layout.panic_list : R.layout.polls_list, listType != 1 ? labels : values);

    this.layoutType = listType;
    
    this.activity = context;
    this.labels = labels;
    this.values = values;
    this.typeface = myTypeface;
  }

  @Override
  public View getView(int position,View view,ViewGroup parent) {
    View rowView;
    LayoutInflater inflater;
    Bitmap bitmap;
    
    // Only 0 builds an icon row; every other type, including 1, falls to the poll row. Example:
    // type 2 takes its count from labels but renders values text, so values must be at least as
    // long as labels.
    switch (layoutType) {
    case 0:
        inflater=activity.getLayoutInflater();
        rowView=inflater.inflate(R.layout.panic_list, null,true);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.panicListIcon);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.panicListItem);

        final String title = labels.get(position).toString();
        final String imageDataString = values.get(position).toString();

        // load the image and fill the view
        byte[] decodedBlob = Base64.decode(imageDataString.getBytes(), Base64.NO_WRAP);
        bitmap = BitmapFactory.decodeByteArray(decodedBlob, 0, decodedBlob.length);
        
        txtTitle.setTypeface(typeface);
        imageView.setImageBitmap(bitmap);
        txtTitle.setText(title);
        txtTitle.setTextColor(activity.getResources().getColor(R.color.colorPrimaryText));

        return rowView;
    default:
        inflater=activity.getLayoutInflater();
        rowView=inflater.inflate(R.layout.polls_list, null,true);
        
        TextView pollText = (TextView) rowView.findViewById(R.id.pollTitle);
        String pollString = values.get(position).toString();
        
        pollText.setTypeface(typeface);
        pollText.setText(pollString);
        
        return rowView;
    }
  }
}
