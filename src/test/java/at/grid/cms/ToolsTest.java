/*
 * Tests three utilities against files under data/: a folder observer thread that reports files
 * written after it starts, an ontology exporter that writes tab-separated structure and relation
 * listings, and the application's file access object for creating, writing, copying, renaming,
 * moving, zipping and deleting files. Each test first clears its working folder, so leftovers from
 * earlier runs do not change the results. The observer test runs a real thread, and its finally
 * block stops and joins that thread even when an assertion fails.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.observer.FolderObserver;
import at.grid.cms.tests.ONTOLOGY;
import at.grid.cms.util.OntologyExporter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** Folder observer, ontology exporter, file access. */
public class ToolsTest {

	@Test
	public void folderObserverReportsNewFiles() throws Exception {
		File folder = new File("data/observed");
		at.grid.util.Util.delete(folder);
		// The folder was just deleted, yet before.txt is written into it on the next line, which
		// Files.writeString can only do if this constructor creates the folder again.
		FolderObserver observer = new FolderObserver(folder);
		Files.writeString(new File(folder, "before.txt").toPath(), "x");
		// The listener runs on the observer's thread while the test thread reads the list, so a
		// copy-on-write list is used.
		List<String> seen = new CopyOnWriteArrayList<>();
		observer.registerListener((f, names) -> seen.addAll(names));
		observer.start();
		try {
			// The pause lets the observer take its first look at the folder, so before.txt counts
			// as old and only new.txt is reported.
			Thread.sleep(300);
			Files.writeString(new File(folder, "new.txt").toPath(), "x");
			// Polls up to 50 times 100 ms, about 5 seconds, and ends early once the listener has
			// added a name.
			for (int i = 0; i < 50 && seen.isEmpty(); i++) Thread.sleep(100);
			assertEquals(List.of("new.txt"), seen);
			// hasNewfiles is expected to be true until getFilenames is called and false right
			// after, and the listing still holds files that were there before start.
			assertTrue(observer.hasNewfiles());
			assertTrue(observer.getFilenames().containsAll(List.of("before.txt", "new.txt")));
			assertFalse(observer.hasNewfiles());
		} finally {
			observer.stopRunning();
			// The 3 second limit keeps a stuck thread from hanging the run; the isAlive assertion
			// then fails instead.
			observer.join(3000);
		}
		assertFalse(observer.isAlive());
	}

	@Test
	public void ontologyExport() throws Exception {
		File structure = new File("data/structure.txt"), relations = new File("data/relations.txt");
		OntologyExporter.exportOntologyStructure(ONTOLOGY.getInstance(), structure);
		OntologyExporter.getRelations(ONTOLOGY.getInstance(), relations);
		String s = Files.readString(structure.toPath());
		// The structure file is expected to start with a header row, and each row is tab-separated
		// and ends in a newline.
		assertTrue(s.startsWith("Zeile\tElementtyp\tAttributgruppe"), s);
		assertTrue(s.contains("\tperson\tmain\tNachname\tsirname\tText\tX\n"), s);
		assertTrue(s.contains("\tperson\tmain\tHobbys\thobbies\tMultikey\t\n"), s);
		assertTrue(Files.readString(relations.toPath()).contains("\tperson\taddress\taddresses\tAdressen\t[n]\n"));
	}

	@Test
	public void fileAccess() throws Exception {
		OntologyFileAccess fa = ONTOLOGY.getInstance().getFileAccess();
		File base = new File("data/fileaccess");
		fa.delete(base);
		File dir = new File(base, "a/b");
		assertTrue(fa.mkdirs(dir));
		File f = new File(dir, "f.txt");
		try (java.io.OutputStream os = fa.outputStream(f)) {
			os.write("Inhalt".getBytes());
		}
		assertTrue(fa.checkWriteAccess(dir) && fa.checkWriteAccess(new File(dir, "neu.txt")));
		// Copies the whole tree a/b/f.txt to copy/b/f.txt.
		assertTrue(fa.copy(new File(base, "a"), new File(base, "copy")));
		assertEquals("Inhalt", Files.readString(new File(base, "copy/b/f.txt").toPath()));
		assertTrue(fa.rename(new File(base, "copy/b/f.txt"), new File(base, "copy/b/g.txt")));
		assertTrue(fa.move(new File(base, "copy/b/g.txt"), new File(base, "h.txt")));
		assertFalse(new File(base, "copy/b/g.txt").exists());
		// zipFile is expected to answer null when it succeeds.
		assertNull(fa.zipFile(new File(base, "h.txt"), new File(base, "h.zip")));
		try (ZipFile zip = new ZipFile(new File(base, "h.zip"))) {
			assertEquals(1, zip.size());
			// The entry is named by the file name alone, without the base folder path.
			assertEquals("h.txt", zip.entries().nextElement().getName());
		}
		assertTrue(fa.delete(new File(base, "a")));
		assertFalse(new File(base, "a").exists());
		assertFalse(fa.checkWriteAccess(new File(base, "missing/x.txt")));
	}
}
