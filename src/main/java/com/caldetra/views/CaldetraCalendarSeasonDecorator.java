/*
 * Keeps a calendar day enabled only when at least one season covers it and does not list it as
 * closed, and disables every other day. shouldDecorate picks the days, and decorate disables them.
 */
package com.caldetra.views;

import com.caldetra.rest.models.Season;
import com.caldetra.utils.Utils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;
import java.util.List;

public class CaldetraCalendarSeasonDecorator implements DayViewDecorator {
    List<Season> seasons;

    public CaldetraCalendarSeasonDecorator(List<Season> seasons) {
        this.seasons = seasons;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // With an empty season list, the loop never runs and every day is disabled.
        for (Season season : seasons) {
            Calendar date = Utils.getNow();
            // Copies the day's date onto a fresh calendar at 00:00:00, so season checks always
            // compare the start of the day.
            date.set(day.getCalendar().get(Calendar.YEAR), day.getCalendar().get(Calendar.MONTH), day.getCalendar().get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            date.set(Calendar.MILLISECOND, 0);
            if (season.isInSeason(date) && !season.isClosedDate(date.getTime())) {
                // Returning false means the day is not decorated, so it stays selectable.
                return false;
            }
        }

        //true disabled, false enabled
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setDaysDisabled(true);
    }
}
