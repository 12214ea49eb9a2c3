/*
 * Runs the release-info main of two projects with "-t" and checks the printed "key: value" lines.
 * Project, version and buildNumber must come first in that order, and a few later lines are
 * checked by content.
 */
package com.lanbelor.releaseinfo;

import static org.junit.Assert.assertTrue;

import com.lanbelor.groups.TestSupport;

import org.junit.Test;

public class AppReleaseInfoTest {

    @Test
    public void aldezaReleaseText() throws Exception {
        // Standard output is captured, and each assertion passes the full text as its message so a
        // mismatch shows what was printed.
        String out = TestSupport.captureOut(() -> aldeza.AppReleaseInfo.main(new String[] { "-t" }));
        assertTrue(out, out.startsWith("project: AldeZa\nversion: TS-3.2.0\nbuildNumber: 1141\n"));
        assertTrue(out, out.contains("\ncompany: Northwind Systems Ltd.\n"));
        assertTrue(out, out.endsWith("\nhome: http://www.northwind.example\n"));
    }

    @Test
    public void obrodexReleaseText() throws Exception {
        String out = TestSupport.captureOut(() -> obrodex.AppReleaseInfo.main(new String[] { "-t" }));
        assertTrue(out, out.startsWith("project: ObroDex\nversion: TS-3.3.0-SNAPSHOT\nbuildNumber: 1109\n"));
        assertTrue(out, out.contains("\nmail: office@examplecorp.example\n"));
    }
}
