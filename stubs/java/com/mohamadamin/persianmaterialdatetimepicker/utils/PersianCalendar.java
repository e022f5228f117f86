// Stand-in for persianmaterialdatetimepicker's PersianCalendar (com.mohamadamin.persianmaterialdatetimepicker,
// not served by any registry): a GregorianCalendar that also reads and writes its date in the Jalali
// (Solar Hijri) calendar. Leap years follow the 33-year arithmetic rule (a year y is leap when
// (25y + 11) mod 33 < 8), which agrees with the official calendar for the years this app meets; day
// counting is anchored on 1 Farvardin 1403 = 20 March 2024. Months are 0-based like java.util.Calendar
// (0 = Farvardin … 11 = Esfand) in getPersianMonth/setPersianDate; the date texts show them 1-based.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class PersianCalendar extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    public static final String[] PERSIAN_MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };

    /** Indexed by java.util.Calendar.DAY_OF_WEEK (1 = Sunday … 7 = Saturday). */
    private static final String[] WEEKDAY_NAMES = {
            "", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"
    };

    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_EPOCH_DAY = daysFromCivil(2024, 3, 20);

    public PersianCalendar() {
        super(TimeZone.getDefault(), Locale.getDefault());
        // Proleptic Gregorian, so the day arithmetic below holds for any date.
        setGregorianChange(new Date(Long.MIN_VALUE));
    }

    public PersianCalendar(long timeInMillis) {
        this();
        setTimeInMillis(timeInMillis);
    }

    // ---- Jalali fields -------------------------------------------------------------------------

    public int getPersianYear() {
        return jalali()[0];
    }

    /** 0-based: 0 = Farvardin … 11 = Esfand. */
    public int getPersianMonth() {
        return jalali()[1];
    }

    public int getPersianDay() {
        return jalali()[2];
    }

    public String getPersianMonthName() {
        return PERSIAN_MONTH_NAMES[getPersianMonth()];
    }

    public String getPersianWeekDayName() {
        return WEEKDAY_NAMES[get(DAY_OF_WEEK)];
    }

    /** Sets the date (time of day kept); month 0-based. Out-of-range days roll over to the next month. */
    public void setPersianDate(int persianYear, int persianMonth, int persianDay) {
        int year = persianYear + Math.floorDiv(persianMonth, 12);
        int month = Math.floorMod(persianMonth, 12);
        setEpochDay(jalaliToEpochDay(year, month, 1) + persianDay - 1);
    }

    /**
     * Adds amount of field: YEAR and MONTH move in Jalali years and months (the day is cut to the length
     * of the new month, e.g. 31 Shahrivar + 1 month = 30 Mehr); other fields as Calendar.add.
     */
    public void addPersianDate(int field, int amount) {
        if (amount == 0) return;
        if (field != YEAR && field != MONTH) {
            add(field, amount);
            return;
        }
        int[] j = jalali();
        int months = j[0] * 12 + j[1] + (field == YEAR ? amount * 12 : amount);
        int year = Math.floorDiv(months, 12);
        int month = Math.floorMod(months, 12);
        int day = Math.min(j[2], getMonthLength(year, month));
        setPersianDate(year, month, day);
    }

    /** "1403/05/09". */
    public String getPersianShortDate() {
        int[] j = jalali();
        return j[0] + "/" + twoDigits(j[1] + 1) + "/" + twoDigits(j[2]);
    }

    /** "سه‌شنبه  9  مرداد  1403". */
    public String getPersianLongDate() {
        int[] j = jalali();
        return getPersianWeekDayName() + "  " + j[2] + "  " + PERSIAN_MONTH_NAMES[j[1]] + "  " + j[0];
    }

    public boolean isPersianLeapYear() {
        return isLeapPersianYear(getPersianYear());
    }

    // ---- arithmetic ----------------------------------------------------------------------------

    public static boolean isLeapPersianYear(int year) {
        return Math.floorMod(25L * year + 11, 33) < 8;
    }

    /** Days in the 0-based month of the Jalali year. */
    public static int getMonthLength(int year, int month) {
        if (month < 6) return 31;
        if (month < 11) return 30;
        return isLeapPersianYear(year) ? 30 : 29;
    }

    /** Days since 1970-01-01 of 1 Farvardin of the year. */
    private static long yearStart(int year) {
        long day = ANCHOR_EPOCH_DAY;
        if (year >= ANCHOR_YEAR) {
            for (int y = ANCHOR_YEAR; y < year; y++) day += isLeapPersianYear(y) ? 366 : 365;
        } else {
            for (int y = year; y < ANCHOR_YEAR; y++) day -= isLeapPersianYear(y) ? 366 : 365;
        }
        return day;
    }

    static long jalaliToEpochDay(int year, int month, int day) {
        int dayOfYear = month < 6 ? month * 31 : 186 + (month - 6) * 30;
        return yearStart(year) + dayOfYear + day - 1;
    }

    /** {year, 0-based month, day} of the day that is epochDay days after 1970-01-01. */
    static int[] epochDayToJalali(long epochDay) {
        int year = ANCHOR_YEAR + (int) Math.floor((epochDay - ANCHOR_EPOCH_DAY) / 365.2422);
        long start = yearStart(year);
        while (start > epochDay) {
            year--;
            start = yearStart(year);
        }
        while (yearStart(year + 1) <= epochDay) year++;
        int dayOfYear = (int) (epochDay - yearStart(year));
        if (dayOfYear < 186) return new int[]{year, dayOfYear / 31, dayOfYear % 31 + 1};
        dayOfYear -= 186;
        return new int[]{year, 6 + dayOfYear / 30, dayOfYear % 30 + 1};
    }

    /** Days since 1970-01-01 of a proleptic Gregorian date (month 1-12). */
    static long daysFromCivil(long y, int m, int d) {
        y -= m <= 2 ? 1 : 0;
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    /** {year, month 1-12, day} of a day count since 1970-01-01. */
    static long[] civilFromDays(long z) {
        z += 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp < 10 ? mp + 3 : mp - 9;
        return new long[]{yoe + era * 400 + (m <= 2 ? 1 : 0), m, d};
    }

    private long epochDay() {
        return daysFromCivil(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }

    private void setEpochDay(long epochDay) {
        long[] g = civilFromDays(epochDay);
        set((int) g[0], (int) g[1] - 1, (int) g[2]);
    }

    private int[] jalali() {
        return epochDayToJalali(epochDay());
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
