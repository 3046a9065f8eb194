package com.zalnevia.rest;

import com.zalnevia.base.Issue;
import com.zalnevia.base.Publication;
import com.zalnevia.base.TDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ZalneviaServerTest {

    private final ZalneviaServer mServer = new ZalneviaServer("111111", "2.2", "320x470");

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void issuesUpToTheEndDateNewestFirstAtMostTheLimit() throws Exception {
        Publication publication = mServer.getIssues("bigbang-katalog", new TDate(2013, 6, 15), 3, null);

        List<Issue> issues = publication.getIssues();
        assertEquals(3, issues.size());
        assertEquals("201306", issues.get(0).getId());
        assertEquals("3. 6. 2013", issues.get(0).getDate().toOutString());
        assertEquals("201304", issues.get(2).getId());
        assertEquals("201312", publication.getLastIssue().getId());
        assertEquals("si.dratatia.katalog.201312", publication.getLastIssue().getProductKey().getProductIdentifier());
        assertEquals(0, publication.getLastIssue().getSubscriptionKeys().size());
    }

    @Test
    public void anErrorEnvelopeBecomesAnExceptionWithTheServersCodeAndMessage() {
        try {
            mServer.getIssues("ni-take", new TDate(), 10, null);
            fail();
        } catch (ZalneviaServer.ZalneviaServerException e) {
            assertEquals(ZalneviaServer.ZalneviaServerException.ERROR_SERVER_EXCEPTION_INVALID_PARAMETER, e.getErrorCode());
            assertEquals("Publikacija ni-take ne obstaja.", e.getErrorMessage());
        }
    }
}
