/*
 * Dialog click handler built with a DocTocActivity; its onClick takes no action for any button.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.DocTocActivity;

public class DocTocOkListener implements DialogInterface.OnClickListener{
    public DocTocOkListener(DocTocActivity d){
    }
    public void onClick(DialogInterface dialog, int which) {
    }
}
