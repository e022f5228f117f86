/*
 * Click handler that keeps an activity, a ListStruct, a flag and two form fields from
 * construction. On every click it passes them, with the clicked view, to
 * ListMaker.showBackRowStorePicker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit;

import android.view.View;

import tools.activity.ActivityRoot;
import tools.custom_views.FormFieldView;

public final class ButtonClickListener implements View.OnClickListener {
    public final ActivityRoot activity;
    public final ListStruct list;
    public final boolean flag;
    public final FormFieldView firstView;
    public final FormFieldView secondView;

    public ButtonClickListener(
            ActivityRoot activity,
            ListStruct list,
            boolean flag,
            FormFieldView firstView,
            FormFieldView secondView
    ) {
        this.activity = activity;
        this.list = list;
        this.flag = flag;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Does no work itself; everything happens in the static picker call.
     */
    @Override
    public void onClick(View view) {
        ListMaker.showBackRowStorePicker(this.activity, this.list, this.flag, this.firstView, this.secondView, view);
    }
}
