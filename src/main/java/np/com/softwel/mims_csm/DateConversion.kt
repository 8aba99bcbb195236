package np.com.softwel.mims_csm

import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * AD to Bikram Sambat, counted in days from 1 Baisakh 2000 BS = 14 April 1943 AD through the month
 * table of YearData.
 */
class DateConversion {

    /**
     * adMonth is 1 to 12. Returns the BS date as "yyyy-MM-dd", e.g. 2026-12-17 gives "2083-09-02".
     */
    fun toBS(adYear: Int, adMonth: Int, adDay: Int): String {
        var days = ((utcMillis(adYear, adMonth, adDay) - utcMillis(1943, 4, 14)) / 86400000L).toInt()
        var year = 0
        var month = 0
        while (days >= YearData.monthDays[year][month]) {
            days -= YearData.monthDays[year][month]
            month++
            if (month == 12) {
                month = 0
                year++
            }
        }
        return String.format(Locale.US, "%04d-%02d-%02d", 2000 + year, month + 1, days + 1)
    }

    private fun utcMillis(year: Int, month: Int, day: Int): Long {
        val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        calendar.clear()
        calendar.set(year, month - 1, day)
        return calendar.timeInMillis
    }
}
