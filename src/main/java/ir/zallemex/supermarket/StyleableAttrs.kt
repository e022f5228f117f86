package ir.zallemex.supermarket

/**
 * The attribute arrays the older widgets (MyCustom*, CustomLayout, CustomExpandableLayout) read by
 * index: the styleables of res/values/uibase.xml, whose attribute names carry their index.
 */
object StyleableAttrs {
    /** The edit-box attributes (0 bg, 1 border, 3 and 5 button colours, 8 desc colour, 9 desc, 10 hint colour, 11 hint, 14 single line, 16 text, 17 text colour). */
    @JvmField
    val MyCustomEditBox: IntArray = R.styleable.EditBoxStyle

    @JvmField
    val MyCustomTextView: IntArray = R.styleable.EditBoxStyle

    @JvmField
    val FlexViewAttrsArray: IntArray = R.styleable.EditBoxStyle

    @JvmField
    val CustomEditText: IntArray = R.styleable.CustomEditTextStyle

    @JvmField
    val CustomSpinner: IntArray = R.styleable.CustomSpinnerStyle

    @JvmField
    val MyCustomTabView: IntArray = R.styleable.TabViewStyle

    /** 0 circle radius, 1 circle offset. */
    @JvmField
    val customLayout: IntArray = R.styleable.CustomLayoutStyle

    /** As the collapsible layout, with 4 the collapsed flag. */
    @JvmField
    val expandableLayout: IntArray = R.styleable.CollapsibleLayoutStyle
}
