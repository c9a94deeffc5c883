/*
 * Dialog button listener with no state and no action: the constructor ignores its activity and
 * onClick does nothing.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.AttachmentActivity;

public class AttachmentClickListener implements DialogInterface.OnClickListener {
	
	public AttachmentClickListener (AttachmentActivity thisActivity) {
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
