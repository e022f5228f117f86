package ir.zallemex.supermarket

/**
 * The attribute arrays the app's widgets read with obtainStyledAttributes, by index. They are the
 * styleables of res/values/uibase.xml, whose attribute names carry the index each widget reads.
 */
object StyleAttrs {
    /** 0 centre text, 1 centre icon, 2 display mode. */
    @JvmField
    val bottomView: IntArray = R.styleable.BottomViewStyle

    /** 0 arrow size, 1 header bg, 2 header height, 3 header text colour, 4 collapsed, 5 icon, 6 body bg, 7 title. */
    @JvmField
    val collapsibleLayoutAttrs: IntArray = R.styleable.CollapsibleLayoutStyle

    /** The edit-box attributes, as MyDateView reads them: 0 bg, 1 border, 9 hint text, 10 hint colour. */
    @JvmField
    val attrIdsX1: IntArray = R.styleable.EditBoxStyle

    /** 0 auto-complete, 1 bg colour. */
    @JvmField
    val myEditText: IntArray = R.styleable.MyEditTextStyle

    /** The edit-box attributes: 0 bg, 1 border, 9 desc, 11 hint, 14 single line, 15 split, 16 text, 17 text colour. */
    @JvmField
    val myFlexView: IntArray = R.styleable.EditBoxStyle

    /** 0 selectable, 1 text colour. */
    @JvmField
    val numberPicker: IntArray = R.styleable.NumberPickerStyle

    @JvmField
    val diagonalLayout: IntArray = R.styleable.DiagonalLayoutStyle
}
