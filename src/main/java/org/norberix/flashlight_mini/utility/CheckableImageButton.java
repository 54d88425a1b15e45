package org.norberix.flashlight_mini.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;

import org.norberix.flashlight_mini.R;

/**
 * The standard {@link android.widget.ImageButton ImageButton} that can be switched between two modes,
 * similar to a togglebutton.
 *
 */
public class CheckableImageButton extends ImageButton implements Checkable {
    /**
     * Merged into the drawable state only while checked.
     */
    private static final int[] CHECKED_STATE_SET = {R.attr.is_checked};

    private boolean checked;
    private int checkMode;
    private boolean notifying;
    private OnCheckedChangeListener listener;

    public CheckableImageButton(Context context) {
        this(context, null);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
        // The default mode is 0.
        checkMode = a.getInt(R.styleable.CheckableImageButton_mode, 0);
        // No listener is set yet, so the initial state never triggers a callback.
        setChecked(a.getBoolean(R.styleable.CheckableImageButton_is_checked, false));
        a.recycle();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Mode 0 only ever checks, so clicking a checked button leaves it checked. Mode 1 toggles,
        // and any other mode leaves the state unchanged.
        if (checkMode == 0) {
            setChecked(true);
        } else if (checkMode == 1) {
            toggle();
        }
        // The state changes before the click is dispatched, so click listeners see the new value.
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes the checked state of this {@link CheckableImageButton ImageButton}.
     *
     * @param checked true to maintain a checked state, false to go back into the normal one.
     */
    @Override
    public void setChecked(boolean checked) {
        // Nothing happens when the value is unchanged, so the listener fires only on a real
        // change.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();

            // Avoid infinite recursions if setChecked() is called from a listener
            if (notifying) {
                // A nested call updates the state and the drawable but skips notifying the
                // listener.
                return;
            }

            notifying = true;
            if (listener != null) {
                listener.onCheckedChanged(this, this.checked);
            }
            notifying = false;
        }
    }

    /**
     * Defines a callback which will be invoked when the mode of this button
     * gets changed.
     *
     * @see org.norberix.flashlight_mini.utility.CheckableImageButton.OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for is_checked, because mergeDrawableStates needs room in the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.checked = isChecked();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to come from this class's onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring a different value notifies the listener.
        setChecked(ss.checked);
        requestLayout();
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Whether the button is checked.
         */
        boolean checked;

        /**
         * Constructor called from onSaveInstanceState()
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Restores the state from a parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            // Must mirror writeToParcel, which writes a Boolean with writeValue.
            checked = (Boolean) in.readValue(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        /**
         * Parcelable requires this creator to rebuild the state.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Interface definition for a callback to be invoked when the checked state of this button
     * changes.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the button has changed.
         *
         * @param buttonView The button whose mode has changed
         * @param isChecked  The new mode of the button.
         */
        void onCheckedChanged(CheckableImageButton buttonView, boolean isChecked);
    }
}
