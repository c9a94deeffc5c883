/*
 * Builds the PIN entry screen in code, without a layout file, and leaves checking to subclasses.
 * Each digit field watches its own text: a new digit moves focus to the first empty field, and
 * when none is empty submitPasscode runs. The ids set on the views let subclasses find the message
 * and the reset button.
 */
package passcode;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallato.icc.hplusk.R;

/**
 * Base of the two PIN screens: a message (top_message), four one-digit fields and a reset button
 * (resetPassword, hidden unless a screen shows it) in AppUnlockLinearLayout1. Once the four digits
 * are entered, submitPasscode() is called; the reset button calls onResetPasscode().
 */
public abstract class PinBaseActivity extends Activity {
    /**
     * Created in onCreate, so they are null before it runs; subclasses read them in
     * submitPasscode.
     */
    public EditText firstDigit;
    public EditText secondDigit;
    public EditText thirdDigit;
    public EditText fourthDigit;
    public TextView messageView;

    /**
     * Runs on every change that leaves all four fields filled, so a subclass that keeps the digits
     * after a check may be called again when one is retyped.
     */
    public abstract void submitPasscode();

    /**
     * Reachable only after a subclass makes the reset button visible.
     */
    public abstract void onResetPasscode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setId(R.id.AppUnlockLinearLayout1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        messageView = new TextView(this);
        messageView.setId(R.id.top_message);
        messageView.setText(R.string.passcode_enter_passcode);
        messageView.setTextSize(20);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(messageView);

        LinearLayout digits = new LinearLayout(this);
        digits.setGravity(Gravity.CENTER);
        firstDigit = addDigit(digits);
        secondDigit = addDigit(digits);
        thirdDigit = addDigit(digits);
        fourthDigit = addDigit(digits);
        layout.addView(digits);

        Button reset = new Button(this);
        reset.setId(R.id.resetPassword);
        reset.setText("Reset PIN");
        // GONE also takes no space, so the layout looks the same as if the button were absent.
        reset.setVisibility(View.GONE);
        reset.setOnClickListener(v -> onResetPasscode());
        layout.addView(reset);

        setContentView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        firstDigit.requestFocus();
    }

    /** Shows that the PIN entered was wrong; failedCount is the number of failures so far. */
    public void onPasscodeError(int failedCount) {
        Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
    }

    private EditText addDigit(LinearLayout digits) {
        EditText digit = new EditText(this);
        // The password variation masks each digit as it is typed.
        digit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // One character per field; the watcher below relies on that to treat any text as a
        // complete digit.
        digit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        digit.setEms(2);
        digit.setGravity(Gravity.CENTER);
        digit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A field being emptied, by the user or by setText("") from a subclass, changes
                // nothing, so clearing the fields after a wrong PIN neither moves focus nor
                // submits.
                if (s.length() == 0) {
                    return;
                }
                // move on to the next empty digit, or submit once all four are entered
                for (EditText d : new EditText[]{firstDigit, secondDigit, thirdDigit, fourthDigit}) {
                    // The scan always starts at the first field, so focus goes to the earliest
                    // gap. For example, with fields one and three filled, typing into the fourth
                    // sends focus back to the second.
                    if (d.length() == 0) {
                        d.requestFocus();
                        return;
                    }
                }
                // Only reached with all four fields non-empty.
                submitPasscode();
            }
        });
        digits.addView(digit);
        return digit;
    }
}
