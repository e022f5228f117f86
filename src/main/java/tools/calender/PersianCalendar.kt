package tools.calender

/**
 * The Jalali calendar of the date pickers (the persianmaterialdatetimepicker PersianCalendar)
 * with the call forms the app's views use.
 */
class PersianCalendar : com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar {
    constructor() : super()
    constructor(timeInMillis: Long) : super(timeInMillis)

    /** Sets the Jalali date (month 0-based); a day below 1 is taken as day 1 of that month. */
    override fun setPersianDate(persianYear: Int, persianMonth: Int, persianDay: Int) {
        super.setPersianDate(persianYear, persianMonth, Math.max(1, persianDay))
    }

    /** The weekday's Persian name. */
    fun persianWeekDayName(): String = getPersianWeekDayName()
}
