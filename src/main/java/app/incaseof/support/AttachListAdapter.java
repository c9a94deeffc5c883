/*
 * Fills a ListView with attachment rows built from three parallel lists: event titles (which also
 * set ArrayAdapter's row count), attachment names and Base64-encoded icons. For each position,
 * getView inflates attach_list and decodes the icon into a bitmap. It then sets both texts with
 * the shared typeface and the primary text colour.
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

public class AttachListAdapter extends ArrayAdapter<String> {

  public final Activity activity;
  public ArrayList eventTitles;
  public ArrayList attachmentNames;
  public ArrayList iconData;
  public Typeface typeface;

  public AttachListAdapter(Activity context, ArrayList eventTitles, ArrayList attachmentNames, final ArrayList iconData, 
      Typeface myTypeface) {
    super(context, R.layout.attach_list, eventTitles);

    this.activity = context;
    this.eventTitles = eventTitles;
    this.iconData = iconData;
    this.attachmentNames = attachmentNames;
    this.typeface = myTypeface;
  }

  @Override
  public View getView(int position,View view,ViewGroup parent) {
    View rowView;
    LayoutInflater inflater;
    Bitmap bitmap;
    
    inflater=activity.getLayoutInflater();
    rowView=inflater.inflate(R.layout.attach_list, null,true);
    
    ImageView imageView = (ImageView) rowView.findViewById(R.id.attachListIcon);
    TextView txtTitle = (TextView) rowView.findViewById(R.id.attachListEvent);
    TextView txtAttachName = (TextView) rowView.findViewById(R.id.attachEventName);
    
    // Both other lists must hold at least as many entries as eventTitles, since each is read at
    // the same position and toString is called on the entry.
    final String eventTitle = eventTitles.get(position).toString();
    final String attachName = attachmentNames.get(position).toString();
    final String iconString = iconData.get(position).toString();
    
    // load the image and fill the view
    byte[] decodedBlob = Base64.decode(iconString.getBytes(), Base64.NO_WRAP);
    // The Base64.decode above throws IllegalArgumentException on malformed input. If the bytes are
    // valid Base64 but not an image, decodeByteArray returns null and the ImageView gets no
    // picture.
    bitmap = BitmapFactory.decodeByteArray(decodedBlob, 0, decodedBlob.length);
    
    txtTitle.setTypeface(this.typeface);
    txtAttachName.setTypeface(this.typeface);
    imageView.setImageBitmap(bitmap);
    txtTitle.setText(eventTitle);
    txtAttachName.setText(attachName);

    txtTitle.setTextColor(this.activity.getResources().getColor(R.color.colorPrimaryText));
    txtAttachName.setTextColor(this.activity.getResources().getColor(R.color.colorPrimaryText));

    return rowView;
  }
}
