/*
 * Exercises the WMD module against a running test server: directory trees, files and their
 * contents, the trash of deleted records, and the URLs the module hands out. Each test enters the
 * server, fetches the module through wmd() and works in a home directory made for the
 * clock-derived owner. Rows come back as Object[] whose positions the asserts fix: 1 name and 2
 * owner; for directories 3 parent and 4 status; for files 6 size, 7 status, 8 MIME type, 9
 * directory and 10 content. After every test the thread's current context is cleared.
 */
package palio.modules;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import palio.Current;
import palio.Instance;
import palio.PalioServer;
import palio.TestServer;
import palio.config.PalioConfig;
import palio.modules.wmd.exception.DirectoryAlreadyExistException;
import palio.modules.wmd.exception.DirectoryDoesNotExistException;
import palio.modules.wmd.exception.FileAlreadyExistException;
import palio.modules.wmd.exception.InvalidDestinationException;
import palio.modules.wmd.model.RecordStatus;
import palio.pelements.PSession;

public class WMDTest {
	private WMD wmd;
	/**
	 * Nanosecond clock reduced below 10^9, so it varies between runs; files() also uses owner + 1
	 * as a second user.
	 */
	private final Long owner = System.nanoTime() % 1000000000L;

	@After
	public void leave() {
		// Drops the current context that TestServer.enter, or the page set in urls(), left on this
		// thread, so the next test starts without one.
		Instance.setCurrent(null);
	}

	private WMD wmd() throws Exception {
		// Also stores the module in the field that the tests and iconId read.
		return wmd = (WMD)TestServer.enter().getModule("wmd");
	}

	/**
	 * Joins column 1 (the name) of each row with a trailing ';': one row named a gives "a;", and
	 * an empty list gives "".
	 */
	private static String names(List<Object[]> rows) {
		StringBuilder names = new StringBuilder();
		for (Object[] row : rows) {
			names.append(row[1]).append(';');
		}
		return names.toString();
	}

	@Test
	public void directories() throws Exception {
		wmd();
		Long root = wmd.getRootDirectoryId();
		// A second lookup must return the same root id, and since the root then exists, creating
		// it again answers false.
		assertEquals(root, wmd.getRootDirectoryId());
		assertFalse(wmd.createRootDirectory());
		wmd.createResourcesDirectory();
		assertNotNull(wmd.getResourcesDirectoryId());
		assertNotNull(wmd.getPublicDirectoryId());
		Long home = wmd.createHomeDirectory(owner);
		assertEquals(home, wmd.getHomeDirectoryId(owner));
		assertEquals(root, wmd.getDirectoryParentId(home));

		Long a = wmd.addDirectory("a", home, owner);
		Long b = wmd.addDirectory("b", a, owner);
		Long c = wmd.addDirectory("c", b, owner);
		try {
			// The same name under the same parent is refused with DirectoryAlreadyExistException.
			wmd.addDirectory("a", home, owner);
			fail();
		} catch (DirectoryAlreadyExistException expected) {
		}
		try {
			// No directory has the id -5, so the parent lookup fails with
			// DirectoryDoesNotExistException.
			wmd.addDirectory("x", -5L, owner);
			fail();
		} catch (DirectoryDoesNotExistException expected) {
		}
		// Only direct children are listed; b and c lie deeper.
		assertEquals("a;", names(wmd.listSubDirectories(home)));
		Object[] dir = wmd.getDirectory(b);
		assertEquals("b", dir[1]);
		assertEquals(owner, dir[2]);
		assertEquals(a, dir[3]);
		assertEquals("NORMAL", dir[4]);
		// isParentDirectory checks only the immediate parent: a is b's parent, while home is its
		// grandparent. isRelated is directional and is true when the first argument is an ancestor
		// of the second.
		assertTrue(wmd.isParentDirectory(b, a));
		assertFalse(wmd.isParentDirectory(b, home));
		assertTrue(wmd.isRelated(a, c));
		assertFalse(wmd.isRelated(c, a));
		assertTrue(wmd.renameDirectory(c, "c2"));
		assertTrue(wmd.setDirectoryStatus(c, "HIDDEN"));
		assertEquals("c2", wmd.getDirectory(c)[1]);
		// Directory rows carry the status as a string, while file rows carry a RecordStatus.
		assertEquals("HIDDEN", wmd.getDirectory(c)[4]);

		// Moving or copying a into itself, or into any directory below it, is refused for each of
		// the three targets.
		for (Long below : new Long[] { a, b, c }) {
			try {
				wmd.moveDirectory(a, below);
				fail();
			} catch (InvalidDestinationException expected) {
			}
			try {
				wmd.copyDirectory(a, below);
				fail();
			} catch (InvalidDestinationException expected) {
			}
		}
		wmd.addFile("f.txt", a, "text/plain", 3L, "abc".getBytes(), owner);
		wmd.addFile("g.txt", c, "text/plain", 5L, "abcde".getBytes(), owner);
		// Size sums files at every depth: f.txt's 3 bytes in a plus g.txt's 5 bytes in c, two
		// levels down, give 8.
		assertEquals(Long.valueOf(8), wmd.getDirectorySize(a));

		Long d = wmd.addDirectory("d", home, owner);
		// The copy lands under d as a subdirectory named a and brings both files, so d also totals
		// 8.
		assertTrue(wmd.copyDirectory(a, d));
		List<Object[]> copies = wmd.listSubDirectories(d);
		assertEquals("a;", names(copies));
		assertEquals(Long.valueOf(8), wmd.getDirectorySize(d));
		assertTrue(wmd.moveDirectory(c, d));
		assertEquals(d, wmd.getDirectoryParentId(c));
		// Moving c, which holds g.txt, out of the tree leaves a with only f.txt: 8 - 5 = 3.
		assertEquals(Long.valueOf(3), wmd.getDirectorySize(a));
	}

	@Test
	public void eachWmdOfAnInstanceHasItsOwnConnector() throws Exception {
		// The module list names WMD twice, so this one instance holds two WMD modules.
		java.util.Properties settings = TestServer.settings("palio.modules.Sql,palio.modules.Hibernate,palio.modules.WMD,palio.modules.WMD");
		settings.setProperty("module.wmd.connector", "palio");
		settings.setProperty("module.wmd.driver", "org.postgresql.Driver");
		Instance two = new Instance("twowmd", settings);
		two.start();
		try {
			// Each WMD gets its own connector, named wmd_ plus its position among the WMD modules.
			assertNotNull(two.getConnector("wmd_0"));
			assertNotNull(two.getConnector("wmd_1"));
		} finally {
			two.stop();
		}
	}

	@Test
	public void files() throws Exception {
		wmd();
		Long home = wmd.createHomeDirectory(owner);
		// A second home for another owner, used as the target of the copy and the move below.
		Long other = wmd.createHomeDirectory(owner + 1);
		Long id = wmd.addFile("notes.txt", home, "text/plain", 5L, "hello".getBytes(), owner);
		try {
			// Adding the same name to the same directory throws, whatever the content.
			wmd.addFile("notes.txt", home, "text/plain", 1L, "x".getBytes(), owner);
			fail();
		} catch (FileAlreadyExistException expected) {
		}
		// Passing false leaves the content out, giving ten columns (0 to 9); passing true adds the
		// bytes at index 10.
		Object[] row = wmd.getFile(id, false);
		assertEquals(10, row.length);
		assertEquals("notes.txt", row[1]);
		assertEquals(owner, row[2]);
		assertEquals(5L, row[6]);
		assertEquals(RecordStatus.NORMAL, row[7]);
		assertEquals("text/plain", row[8]);
		assertEquals(home, row[9]);
		assertEquals("hello", new String((byte[])wmd.getFile(id, true)[10]));
		assertEquals(10, wmd.listFiles(home, false).get(0).length);
		assertEquals("hello", new String((byte[])wmd.listFiles(home, true).get(0)[10]));
		assertEquals("notes.txt", wmd.listFilesNames(home).get(0)[0]);
		assertEquals(1, wmd.findFiles("notes.txt", 5L, owner, "text/plain").size());

		assertTrue(wmd.renameFile(id, "renamed.txt"));
		// The content is replaced by "new" and then extended by "er", giving "newer", whose 5
		// bytes are also the calculated size.
		assertTrue(wmd.updateFileContent(id, 3L, "new".getBytes()));
		assertTrue(wmd.appendFileContent(id, "er".getBytes()));
		assertEquals("newer", new String((byte[])wmd.getFile(id, true)[10]));
		assertEquals("renamed.txt", wmd.getFile(id, false)[1]);
		assertEquals(Long.valueOf(5), wmd.getCalculatedFileSize(id));
		assertTrue(wmd.setFileStatus(id, "HIDDEN"));
		assertEquals(RecordStatus.HIDDEN, wmd.getFile(id, false)[7]);
		// A hidden file still counts toward its owner's quota: 5 bytes.
		assertEquals(Long.valueOf(5), wmd.getQuotaUsed(owner));

		assertTrue(wmd.copyFile(id, other));
		// The copy belongs to the owner of the target home, owner + 1, and not to the source
		// file's owner.
		assertEquals(owner + 1, wmd.listFiles(other, false).get(0)[2]);
		Long publicDir = wmd.getPublicDirectoryId();
		Long shared = wmd.addFile("shared" + owner, home, "text/plain", 1L, "s".getBytes(), owner);
		assertTrue(wmd.copyFile(shared, publicDir));
		// The name contains this run's owner, so two matches are expected, the original in home
		// and its copy in the public directory; the subtraction leaves 1.
		assertEquals(1, wmd.findFiles("shared" + owner, 1L, owner, "text/plain").size() - 1);
		assertTrue(wmd.moveFile(id, other));
		// Moving keeps the file id and changes only column 9.
		assertEquals(other, wmd.getFile(id, false)[9]);

		Long deleted = wmd.addDirectory("gone", home, owner);
		wmd.deleteDirectory(deleted);
		// Adding a file into a deleted directory returns null instead of throwing.
		assertNull(wmd.addFile("late.txt", deleted, "text/plain", 1L, "x".getBytes(), owner));
		assertTrue(wmd.getNewId() > 0);
	}

	@Test
	public void trash() throws Exception {
		wmd();
		Long home = wmd.createHomeDirectory(owner);
		Long file = wmd.addFile("t.txt", home, "text/plain", 1L, "t".getBytes(), owner);
		Long dir = wmd.addDirectory("old", home, owner);
		Long sub = wmd.addDirectory("sub", dir, owner);
		Long inner = wmd.addFile("in.txt", sub, "text/plain", 2L, "in".getBytes(), owner);

		assertTrue(wmd.deleteFile(file));
		assertEquals("t.txt;", names(wmd.listDeletedFiles(home)));
		assertEquals("t.txt;", names(wmd.listUserDeletedFiles(owner)));
		assertTrue(wmd.deleteDirectory(dir));
		assertEquals("DELETED", wmd.getDirectory(sub)[4]);
		assertEquals(RecordStatus.DELETED, wmd.getFile(inner, false)[7]);
		assertEquals("old;", names(wmd.listDeletedDirectories(home)));
		assertEquals("old;", names(wmd.listUserDeletedDirectories(owner)));
		assertEquals("t.txt;", names(wmd.listUserDeletedFiles(owner)));

		assertTrue(wmd.restoreFile(file));
		assertTrue(wmd.restoreDirectory(dir));
		assertEquals(RecordStatus.NORMAL, wmd.getFile(file, false)[7]);
		assertEquals("NORMAL", wmd.getDirectory(sub)[4]);
		assertEquals(RecordStatus.NORMAL, wmd.getFile(inner, false)[7]);
		assertEquals("", names(wmd.listDeletedDirectories(home)));

		assertTrue(wmd.deleteFilePermanently(file));
		assertNull(wmd.getFile(file, true));
		assertTrue(wmd.deleteDirectoryPermanently(dir));
		assertNull(wmd.getDirectory(sub));
		assertNull(wmd.getFile(inner, false));
	}

	/**
	 * Finds a file in the resources directory by exact name and returns its id, or null when none
	 * matches.
	 */
	private Long iconId(String name) throws Exception {
		for (Object[] row : wmd.listFiles(wmd.getResourcesDirectoryId(), false)) {
			if (name.equals(row[1])) {
				return (Long)row[0];
			}
		}
		return null;
	}

	@Test
	public void urls() throws Exception {
		Instance instance = TestServer.enter();
		wmd();
		wmd.createResourcesDirectory();
		Long home = wmd.createHomeDirectory(owner);
		// The three names cover the icon cases: a known extension, an unknown one, and none at
		// all.
		Long pdf = wmd.addFile("doc.pdf", home, "application/pdf", 4L, "%PDF".getBytes(), owner);
		Long odd = wmd.addFile("doc.qqq", home, "text/plain", 1L, "q".getBytes(), owner);
		Long bare = wmd.addFile("README", home, "text/plain", 1L, "r".getBytes(), owner);

		HttpURLConnection download = TestServer.get(wmd.getFileURL(pdf));
		assertEquals(200, download.getResponseCode());
		assertEquals("application/pdf", download.getContentType());
		// The download serves the stored MIME type and bytes inline, under the file's name.
		assertEquals("inline; filename=\"doc.pdf\"", download.getHeaderField("Content-Disposition"));
		assertEquals("%PDF", new String(TestServer.read(download.getInputStream())));

		assertEquals(wmd.getFileURL(iconId("pdf.gif")), wmd.getFileIconURL(pdf));
		// An icon can be requested by file id or by extension alone, and both resolve to the same
		// resource file.
		assertEquals(wmd.getFileURL(iconId("pdf.gif")), wmd.getFileIconURL("pdf"));
		assertEquals(wmd.getFileURL(iconId("UNKNOWN_EXTENSION_ICON.gif")), wmd.getFileIconURL(odd));
		assertEquals(wmd.getFileURL(iconId("NO_EXTENSION_ICON.gif")), wmd.getFileIconURL(bare));
		assertEquals(wmd.getFileURL(iconId("DIRECTORY_ICON.gif")), wmd.getDirectoryIconURL());
		assertEquals(200, TestServer.get(wmd.getDirectoryIconURL()).getResponseCode());

		// With no current page the upload URL is the bare path. With a page holding a session it
		// becomes absolute, built from the query's host, and carries instance, session id, key and
		// a checksum.
		assertEquals("/wmd", wmd.getUploadURL());
		Current page = new Current(instance, "html");
		page.setQuery("http", "localhost:18080");
		page.setSession(new PSession(77L, "key77", owner, null));
		Instance.setCurrent(page);
		String url = wmd.getUploadURL();
		assertTrue(url, url.startsWith("http://localhost:18080/wmd?_Instance=main&_SessionID=77&_SessionKey=key77&_CheckSum="));

		// a media URL answers after a restart, from its line of Page.MEDIA_FILE; so does a copy of
		// that line, which no mediaURL call gave out
		String pdfURL = wmd.getFileURL(pdf);
		// Splitting a path such as /media/main/0/-1 on '/' gives "", media, main, 0, -1, so index
		// 3 is the number of the media line in Page.MEDIA_FILE.
		String media = pdfURL.split("/")[3];
		Path kept = Paths.get(PalioConfig.getBaseDir(), Page.MEDIA_FILE);
		List<String> lines = Files.readAllLines(kept);
		Files.write(kept, List.of(lines.get(Integer.parseInt(media))), StandardOpenOption.APPEND);
		PalioServer.stop();
		TestServer.start();
		assertEquals(200, TestServer.get(pdfURL).getResponseCode());
		// Before the append the file had lines.size() lines, so the copy sits at that index and
		// the next index has no line: with 5 lines, index 5 answers 200 and index 6 answers 404.
		assertEquals(200, TestServer.get(pdfURL.replace("/" + media + "/", "/" + lines.size() + "/")).getResponseCode());
		assertEquals(404, TestServer.get(pdfURL.replace("/" + media + "/", "/" + (lines.size() + 1) + "/")).getResponseCode());
	}
}
