/*
 * Checks that a picture file referenced by a species configuration comes back byte for byte,
 * together with its position, after serializing and parsing. Also checks that a communication
 * parser writes each embedded file it reads into its temp folder. Both tests take their files from
 * a JUnit temporary folder, which is removed after each test.
 */
package org.gallalio.anymallog.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.soltevo.util.FileUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Base64;

import org.gallalio.anymallog.data.Position;
import org.gallalio.anymallog.data.SpeciesConfiguration;
import org.gallalio.anymallog.data.SpeciesInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpeciesConfigurationPictureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pictureAndPositionComeBackUnchanged() throws Exception {
		// Each byte value from 0 to 255 appears exactly once, so any byte altered on the way shows
		// up in the comparison.
		byte[] picture = new byte[256];
		for (int index = 0; index < picture.length; index++) {
			picture[index] = (byte) index;
		}
		File pictureFile = folder.newFile("fox.png");
		Files.write(pictureFile.toPath(), picture);
		// The negative longitude checks that the sign comes back too.
		Position position = new Position(48.137154, -11.576124);
		SpeciesConfiguration written = new SpeciesConfiguration("birds", "Birds", 2.0, "de");
		written.getSpeciesList().add(new SpeciesInformation(1, "2435099", null, "Rotfuchs", null, null,
				pictureFile.getPath(), null, null, true, position));

		StringWriter document = new StringWriter();
		new SpeciesConfigurationSerializer().serializeSpeciesConfiguration(document, written);
		File temp = folder.newFolder("temp");
		// The parser gets the temp folder path, and the picture it reads is expected to be written
		// there, with that path stored on the species.
		SpeciesConfiguration read = new SpeciesConfigurationParser(temp.getPath(), null)
				.parseSpeciesConfiguration(new StringReader(document.toString()));

		SpeciesInformation species = read.getSpeciesList().get(0);
		assertArrayEquals(picture, FileUtil.loadFileContent(species.getPathToPicture()));
		assertEquals(position, species.getPositions().iterator().next());
	}

	@Test
	public void aParserWritesTheFileContentOfEachCommunicationItReads() throws Exception {
		File temp = folder.newFolder("temp");
		// One parser is reused for both communications, so each one must still write its own file.
		CommunicationParser parser = new CommunicationParser(temp.getPath(), null);
		for (String name : new String[] { "first.txt", "second.txt" }) {
			parser.parseCommunication(new StringReader("<communication><filecontent name=\"" + name + "\">"
				+ Base64.getEncoder().encodeToString(name.getBytes("UTF-8")) + "</filecontent></communication>"));
			assertArrayEquals(name.getBytes("UTF-8"), FileUtil.loadFileContent(new File(temp, name).getPath()));
		}
	}
}
