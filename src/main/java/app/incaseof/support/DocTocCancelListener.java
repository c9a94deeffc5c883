/*
 * Dialog click handler built with a DocTocActivity; its onClick takes no action for any button.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.DocTocActivity;

public class DocTocCancelListener implements DialogInterface.OnClickListener{
    public DocTocCancelListener(DocTocActivity d){
    }
    public void onClick(DialogInterface dialog, int which) {
    }
}
