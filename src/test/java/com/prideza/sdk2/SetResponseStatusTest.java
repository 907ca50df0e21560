package com.prideza.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prideza.sdk2.model.SetResponseResult;

import org.junit.Test;

public class SetResponseStatusTest {

    @Test
    public void parseByCodeGivesTheStatusThatSetResponseResultReports() {
        assertEquals(SetResponseStatus.RIBBON_OUT_PAPER_JAM, SetResponseStatus.parseByCode(" 0a"));
        assertEquals(SetResponseStatus.UNKNOWN, SetResponseStatus.parseByCode("A"));
        assertEquals(SetResponseStatus.UNKNOWN, SetResponseStatus.parseByCode(null));

        assertTrue(new SetResponseResult(SetResponseStatus.parseByCode("04"), "3", "42").isErrorStatus());
        assertFalse(new SetResponseResult(SetResponseStatus.parseByCode("20"), "3").isErrorStatus());
        SetResponseResult failed = new SetResponseResult();
        failed.setStatus(SetResponseStatus.PAPER_OUT);
        assertFalse(failed.isErrorStatus());
    }
}
