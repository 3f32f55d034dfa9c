package com.adventnet.client.view.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The list views (/<ViewName>.cc): the view's controller lists the program's rows with the columns of its configuration. */
class ListViewTest {

    @Test
    void theHolidayListShowsTheSitesHolidays() throws Exception {
        TestDatabase.open();
        long site = System.nanoTime() % 1000000;
        WritableDataObject holidays = new WritableDataObject();
        for (String description : new String[] { "New year", "Founders day", "Harvest" }) {
            Row holiday = new Row("HolidayDefinition");
            holiday.set("SITEID", site);
            holiday.set("DESCRIPTION", description);
            holiday.set("HOLIDAYDATE", java.sql.Date.valueOf("2031-01-0" + (description.length() % 9 + 1)));
            holiday.set("ISRECURRING", description.startsWith("F"));
            holidays.addRow(holiday);
        }
        DataAccess.add(holidays);
        String page = Webapp.get("/HolidayListView.cc?SITEID=" + site + "&_PL=2");
        assertTrue(page.startsWith("200 ") && page.contains("<th>Date</th>") && page.contains("1 - 2 of 3"), page);
    }
}
