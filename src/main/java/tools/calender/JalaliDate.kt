package tools.calender

/** A Gregorian date turned into Jalali year, month (1-based) and day. */
class JalaliDate {
    var year = 0
        private set
    var month = 0
        private set
    var day = 0
        private set

    init {
        read(PersianCalendar())
    }

    /** Takes a Gregorian date, month 0-based as in java.util.Calendar. */
    fun setDate(gregorianYear: Int, gregorianMonth: Int, gregorianDay: Int) {
        val calendar = PersianCalendar()
        calendar.set(gregorianYear, gregorianMonth, gregorianDay)
        read(calendar)
    }

    private fun read(calendar: PersianCalendar) {
        year = calendar.persianYear
        month = calendar.persianMonth + 1
        day = calendar.persianDay
    }
}
