/*
 * Static helpers that turn Unix time in seconds into display strings. They produce a clock time, a
 * divider label for a message date and a zero-padded date built from its parts. The divider label
 * picks Today, Yesterday, a day with its Russian genitive month name, or a full dd.MM.yyyy date.
 * The FastDateFormat instances are thread-safe and shared by all callers. The lazy instance is
 * created with double-checked locking.
 */
package ru.galbeto.messages.app;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

import ru.galbeto.messages.R;

public class LocaleController {

    public static FastDateFormat formatterShortTime = FastDateFormat.getInstance("HH:mm");
    public static FastDateFormat formatterDayMonth = FastDateFormat.getInstance("dd MM");
    public static FastDateFormat formatterDayMonthYear = FastDateFormat.getInstance("dd.MM.yyyy");
    public static FastDateFormat formatterDayMonthYearTime = FastDateFormat.getInstance("dd.MM.yyyy HH:mm");
    /**
     * volatile is required for double-checked locking, so another thread never sees a reference to
     * a half-built object.
     */
    private static volatile LocaleController instance = null;

    public static LocaleController getInstance() {
        // Copying the field into a local means the common path, when the instance already exists,
        // costs one volatile read.
        LocaleController localInstance = instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    public static String stringShortTime(long time) {
        // The input is in seconds and Date needs milliseconds; for example 1457000000 becomes
        // 1457000000000, using long arithmetic so it does not overflow.
        Date date = new Date(time * 1000);
        return formatterShortTime.format(date);
    }

    public static String stringMessagesDateDivider(long time) {
        // Today's day and year are read before dt is reused, because setTimeInMillis below
        // overwrites the calendar.
        Calendar dt = Calendar.getInstance();
        int day = dt.get(Calendar.DAY_OF_YEAR);
        int year = dt.get(Calendar.YEAR);

        long tm = time * 1000;

        dt.setTimeInMillis(tm);
        int msgDay = dt.get(Calendar.DAY_OF_YEAR);
        int msgYear = dt.get(Calendar.YEAR);

        String name;

        if (msgDay == day && year == msgYear) {
            name = getString("Today", R.string.Today);
        } else if (msgDay + 1 == day && year == msgYear) {
            name = getString("Yesterday", R.string.Yesterday);
        } else if (year == msgYear) {
            int dayOfMonth = dt.get(Calendar.DAY_OF_MONTH);

            // Calendar.MONTH counts from zero, so March gives 2, becomes 3 here and maps to
            // "марта".
            int monthNum = dt.get(Calendar.MONTH) + 1;
            name = dayOfMonth + " " + LocaleController.getInstance().getMonthNameMessagesDateDivider(monthNum);

        } else {
            Date date = new Date(tm);
            name = formatterDayMonthYear.format(date);
        }
        return name;
    }

    public static String getString(String key, int id) {
        return AppController.getInstance().getString(id);
    }

    /**
     * Получает полную дату из трех целых чисел (дд.мм.гггг)
     *
     * @param year  - год, например:
     *              <code>1988</code>
     * @param month - месяц (0 соответствует январю)
     * @param day   - день
     * @return String e.g "04.03.2016"
     */
    public static String getFullFormatDate(Integer day, Integer month, Integer year) {

        month += 1; // Начинаем с 0, а нам нужно с 1 — январь

        String dayStr = day + "";
        // Single digits get a leading zero; day 4 with month 2 becomes "04.03.2016". The year is
        // appended without padding.
        if (day < 10) {
            dayStr = "0" + dayStr;
        }

        String monthStr = month + "";
        if (month < 10) {
            monthStr = "0" + monthStr;
        }

        return dayStr + "." + monthStr + "." + year;
    }

    /**
     * Получение имени месяца в родительном падеже для дня сообщения
     * @param  monthNum номер месяца
     * @return String
     */
    public static String getMonthNameMessagesDateDivider(int monthNum) {

        // Any number outside 1 to 12 falls through the switch and returns this text.
        String month = "Invalid month";
        switch (monthNum) {
            case 1:
                month = "января";
                break;
            case 2:
                month = "февраля";
                break;
            case 3:
                month = "марта";
                break;
            case 4:
                month = "апреля";
                break;
            case 5:
                month = "мая";
                break;
            case 6:
                month = "июня";
                break;
            case 7:
                month = "июля";
                break;
            case 8:
                month = "августа";
                break;
            case 9:
                month = "сентября";
                break;
            case 10:
                month = "октября";
                break;
            case 11:
                month = "ноября";
                break;
            case 12:
                month = "декабря";
                break;
        }
        return month;
    }
}
