/*
 * An edit field that shows a grey clear icon at its right end while it holds text, and empties
 * itself when that icon is tapped. The icon is created on the first text change. Every constructor
 * registers the field as its own touch listener, and onTouch checks whether a touch lands on the
 * icon.
 */
package ru.drarano.drcu.ipaddressactivity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import ru.drarano.drcu.R;

public class MyTextInputEditText extends AppCompatEditText implements TextWatcher, View.OnTouchListener {

    private Drawable clearIcon;

    public MyTextInputEditText(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public MyTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public MyTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The bounds are set by hand because setCompoundDrawables draws a drawable at its own
        // bounds.
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_black_24px);
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            clearIcon.setTint(ContextCompat.getColor(getContext(), R.color.grey));
            setCompoundDrawables(null, null, clearIcon, null);
        }
        // The visible flag set here is what onTouch tests before treating a touch as a tap on the
        // icon.
        if (s.length() > 0) {
            clearIcon.setVisible(true, false);
            setCompoundDrawables(null, null, clearIcon, null);

        } else {
            clearIcon.setVisible(false, false);
            setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final int x = (int) event.getX();
        // The icon area is the strip just left of the right padding. For example, with width 500,
        // padding 16 and an icon 24 wide, any x above 460 counts.
        if (clearIcon != null && clearIcon.isVisible() && x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // If touched, clear text field:
                setText("");
            }
            // Consumes the whole gesture in the icon area, but clears the text only when the
            // finger lifts.
            return true;
        }

        else {
            // Touches outside the icon fall through to normal editing.
            return false;
        }
    }
}
