/*
 * A toggle group in which exactly one toggle is checked. checkToggle clears every mark, marks the
 * given position, updates the separators, stores the position and, if asked, notifies the
 * listener. Taps arrive through onToggleChecked and reset through reset; both notify.
 */
package tools.custom_views.toggle;

import android.content.Context;
import android.util.AttributeSet;

import tools.custom_views.toggle.separator.ToggleSeparator;

public class ToggleSwitch extends ToggleBase {

    private int checkedPosition;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void reset() {
        super.reset();
        // Every reset returns the group to the first toggle and fires the change listener.
        setCheckedTogglePosition(0);
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    @Override
    protected boolean isToggleChecked(int position) {
        return (checkedPosition == position);
    }

    @Override
    protected void onToggleChecked(int position) {
        setCheckedTogglePosition(position);
    }

    /**
     * The order matters: clearing first keeps only one toggle marked, and checkedPosition is
     * stored before the listener runs, so a listener that calls getCheckedTogglePosition sees the
     * new value.
     */
    public void checkToggle(int position, boolean callOnCheckedChangedListener) {
        clearChecked();
        markChecked(position);
        setSeparatorVisibility(position);
        this.checkedPosition = position;
        if (callOnCheckedChangedListener) {
            notifyCheckedChanged(position);
        }
    }

    public void setCheckedTogglePosition(int position) {

        checkToggle(position, true);

    }

    // Separators next to the checked toggle are treated differently from the rest
    private void setSeparatorVisibility(int checkedToggle) {
        // The last child is skipped. For example, with 5 children and position 2 checked, i runs 0
        // to 3: 1 and 2 are hidden, 0 and 3 are shown.
        for (int i = 0; i < getToggleSwitchesContainer().getChildCount() - 1; i++) {
            ToggleSeparator separator = new ToggleSeparator(getToggleSwitchesContainer().getChildAt(i));
            if (i != checkedToggle && i != checkedToggle - 1)
                separator.show();
            else
                separator.hide();
        }
    }
}
