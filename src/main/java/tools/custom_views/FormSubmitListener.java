/*
 * A click listener that holds six text inputs, a date view and a selector as public final
 * references. On each click it hands them, with the clicked view, to MyDateView.confirmPicker. It
 * keeps no other state, so all validation or submit behavior lives in that static method.
 */
package tools.custom_views;

import android.view.View;

import tools.custom_views.my_selector.MySelector;

public final class FormSubmitListener implements View.OnClickListener {
    public final MyEditText firstInput;

    public final MyEditText secondInput;

    public final MyEditText thirdInput;

    public final MyEditText fourthInput;

    public final MyEditText fifthInput;

    public final MyEditText sixthInput;

    public final MyDateView dateView;

    public final MySelector selector;

    public FormSubmitListener(MyEditText firstInput, MyEditText secondInput, MyEditText thirdInput, MyEditText fourthInput,
                       MyEditText fifthInput, MyEditText sixthInput, MyDateView dateView, MySelector selector) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.fourthInput = fourthInput;
        this.fifthInput = fifthInput;
        this.sixthInput = sixthInput;
        this.dateView = dateView;
        this.selector = selector;
    }

    @Override
    public final void onClick(View v) {
        MyDateView.confirmPicker(firstInput, secondInput, thirdInput, fourthInput,
                fifthInput, sixthInput, dateView, selector, v);
    }
}
