/*
 * Tests file storage under a lock. FsLongGroup keeps named counters as "name=value," text in a
 * file it locks, and SFileLock allows reads and writes only while it holds the lock. The tests
 * cover a round trip of counters, refused I/O without the lock, and a second JVM running
 * SFileLock's main that blocks until this JVM releases the lock.
 */
package com.lanbelor.groups.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.groups.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SFileLock and the counters FsLongGroup keeps in a locked file.
 */
public class FileLockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countersSavedAndReadBack() throws Exception {
        File f = new File(tmp.getRoot(), "cnts");
        FsLongGroup group = new FsLongGroup(f, "test");
        group.getMapCntHolder().put("a", new ChangeableLong("a", 5));
        group.getMapCntHolder().get("a").increase();
        group.save();
        group.releaseLock();
        // Counter a started at 5 and was increased once, so the saved text is "a=6," with a comma
        // after each entry.
        assertEquals("a=6,", new String(Files.readAllBytes(f.toPath())));

        group = new FsLongGroup(f, "test");
        assertEquals(6, group.getMapCntHolder().get("a").getCnt());
        group.releaseLock();

        // The entry "b" has no '=', so loading must fail even though "a=1" before it is well
        // formed.
        Files.write(f.toPath(), "a=1,b".getBytes());
        try {
            new FsLongGroup(f, "test");
            fail("an entry without '=' must be refused");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("unable to read FqClMsgCnts file"));
        }
    }

    @Test
    public void readAndWriteOnlyUnderLock() throws Exception {
        SFileLock lock = new SFileLock(new File(tmp.getRoot(), "f"), "test");
        assertRefused(lock);
        lock.tryLockFileForced();
        lock.writeFile("longer text".getBytes());
        // The shorter text follows a longer one and must leave only "short", so the file is
        // truncated rather than overwritten in place.
        lock.writeFile("short".getBytes());
        assertEquals("short", new String(lock.readFile()));
        // A second read gives the same bytes, so reading does not consume the content.
        assertEquals("short", new String(lock.readFile()));
        lock.releaseFileLock();
        // After release, the same object refuses I/O again.
        assertRefused(lock);
    }

    /**
     * Write and read without the lock both fail with a message ending that names the null lock or
     * channel.
     */
    private void assertRefused(SFileLock lock) throws Exception {
        try {
            lock.writeFile("x".getBytes());
            fail("write without lock");
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("not locked by me ( fLock or fChannel == null ) "));
        }
        try {
            lock.readFile();
            fail("read without lock");
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("not locked by me ( fLock or fChannel == null ) "));
        }
    }

    @Test
    public void mainWaitsForTheLockOfAnotherProgram() throws Exception {
        SFileLock held = new SFileLock(new File(tmp.getRoot(), "lock"), "test");
        // This JVM holds the lock before the child starts, so the child's main has to block in its
        // own lock call.
        held.lockFile();
        File out = new File(tmp.getRoot(), "out");
        Process main = TestSupport.startJava(SFileLock.class, tmp.getRoot(), out);
        try {
            assertTrue(TestSupport.waitUntil(() -> new String(Files.readAllBytes(out.toPath())).contains("B start to lock")));
            // Once the child reports that it is locking, a one-second pause gives it time to go on
            // if the lock were free.
            Thread.sleep(1000);
            assertFalse(new String(Files.readAllBytes(out.toPath())).contains("B release lock"));
            held.releaseFileLock(false);
            assertTrue(TestSupport.waitUntil(() -> new String(Files.readAllBytes(out.toPath())).contains("B release lock")));
        } finally {
            main.destroy();
        }
        // the main's loop: lock and release again on the same channel
        held.lockFile();
        assertTrue(held.getFLock().isValid());
        held.releaseFileLock(false);
        // releaseFileLock(false) clears the FileLock reference, yet the same object can lock
        // again, as the call just before shows.
        assertNull(held.getFLock());
    }
}
