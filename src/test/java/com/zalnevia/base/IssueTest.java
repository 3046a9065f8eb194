/*
 * Writes an Issue to a Parcel and reads it back, checking that the challenge value survives the
 * round trip and that adding pages afterwards keeps one page per name: adding 2.pdf then 1.pdf to
 * a copy that already holds 1.pdf leaves 1.pdf, 2.pdf.
 */
package com.zalnevia.base;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void anIssueKeepsItsChallengeAndPagesThroughAParcelAndTakesMorePages() {
        Issue issue = new Issue("201312", null, false, Issue.SUBSCRIPTION_STATUS_FREE, "", "December 2013", 0, null, "", false, "",
                new TDate(2013, 12, 2), "Katalog Big Bang", false, null, "7d1e");
        issue.addPage(page("1.pdf"));

        Parcel parcel = Parcel.obtain();
        issue.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end, so it must be rewound before
        // createFromParcel can read from the start.
        parcel.setDataPosition(0);
        Issue restored = Issue.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read out of it.
        parcel.recycle();

        assertEquals("7d1e", restored.getChallenge());
        restored.addPage(page("2.pdf"));
        restored.addPage(page("1.pdf"));
        List<String> names = new ArrayList<>();
        for (Page page : restored.getPages()) {
            names.add(page.getName());
        }
        assertEquals(Arrays.asList("1.pdf", "2.pdf"), names);
    }

    /**
     * Pages differ only in name, so the check on names is also the check on which pages were kept.
     */
    private static Page page(String name) {
        return new Page("application/pdf", name, new ArrayList<String>(), 0, 0, 100);
    }
}
