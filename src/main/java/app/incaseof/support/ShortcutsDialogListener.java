/*
 * Dialog click handler built with a ShortcutsActivity; its onClick takes no action for any button.
 */
package app.incaseof.support;

import android.content.DialogInterface;

import com.obsator.incaseof.ShortcutsActivity;

public class ShortcutsDialogListener implements DialogInterface.OnClickListener{
    public ShortcutsDialogListener(ShortcutsActivity s){
    }
    public void onClick(DialogInterface dialog, int which) {
    }
}
