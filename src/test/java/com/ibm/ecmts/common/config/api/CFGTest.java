/*
 * Drives the static CFG configuration against temporary folders. init selects a configuration
 * folder and a runtime mode, and System and Collection then return property views whose setters
 * validate each change and keep it for the next start. One test reads defaults, changes and
 * rejects values, runs init again to read the saved values, lists overrides and all properties,
 * and removes the collection from the loaded set. The other tests import a legacy-format
 * collection file written by writeOldCollection, read a legacy system file after the migration
 * task, and expect a collection that names a newer server version to be refused.
 */
package com.ibm.ecmts.common.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.configuration.ConfigurationRuntimeException;
import com.ibm.es.nuvo.migration.sutter.GlobalConfigFileTask_V2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFGTest {

	/**
	 * Gives each test fresh folders that are removed after it, so no configuration files carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAndChangesSystemAndCollectionSettings() throws Exception {
		File configDir = tmp.newFolder("config");
		File collectionDir = tmp.newFolder("collection");
		// Each test calls init on its own folder before it reads any properties.
		CFG.init(configDir, CFG.RuntimeMode.SERVER);
		AllSystemProperties system = CFG.System();
		// On a fresh folder the port reads 8191 and the config path is the folder given to init.
		assertEquals(Integer.valueOf(8191), system.getPort());
		assertEquals(configDir.getAbsolutePath(), system.getConfigPath());

		system.setEstimateAccuracyThreshold(5000);
		system.setConcatenateSmallFiles(true);
		// The setter is expected to update the preloaded field CFG.Preloaded.System as well as the
		// stored setting.
		assertTrue(CFG.Preloaded.System.concatenateSmallFiles);
		try {
			// Zero is refused as not positive, so the threshold stays 5000, which the reload below
			// checks.
			system.setEstimateAccuracyThreshold(0);
			fail("not positive");
		} catch (ValidationException expected) {
		}
		try {
			// In SERVER mode a port change is refused with RestartRequiredException, so the reload
			// still reads 8191.
			system.setPort(9000);
			fail("needs a restart of the running server");
		} catch (RestartRequiredException expected) {
		}

		AllCollectionProperties collection = CFG.Collection(collectionDir);
		// A fresh collection reports a query timeout of 0, and -1 is refused below in the same way
		// as zero for the system threshold.
		assertEquals(Integer.valueOf(0), collection.getQueryTimeout());
		collection.setQueryTimeout(30);
		try {
			collection.setQueryTimeout(-1);
			fail("not positive");
		} catch (ValidationException expected) {
		}

		// a new start reads the saved changes
		CFG.init(configDir, CFG.RuntimeMode.SERVER);
		// After the second init, changed values are read back from disk, while the port and the
		// system query timeout keep their defaults.
		assertEquals(Integer.valueOf(5000), CFG.System().getEstimateAccuracyThreshold());
		assertEquals(Integer.valueOf(8191), CFG.System().getPort());
		assertEquals(Integer.valueOf(0), CFG.System().getQueryTimeout());
		collection = CFG.Collection(collectionDir);
		assertEquals(Integer.valueOf(30), collection.getQueryTimeout());
		assertEquals(Integer.valueOf(2048), collection.getMaxMergeMB());
		// Calling Collection above leaves the collection counted as loaded until collectionRemoved
		// is called.
		assertTrue(CFG.collectionLoaded(collectionDir.getPath()));

		// With false, list returns only the settings that differ from their defaults, which here
		// is queryTimeout alone. With true it returns every setting, so maxMergeMB is found with
		// 2048 as both its value and its default.
		List<PropertyMetadata> overrides = collection.list(new SearchCriteria(), false);
		assertEquals(1, overrides.size());
		assertEquals("queryTimeout", overrides.get(0).getName().name());
		assertEquals(30, overrides.get(0).getValue());
		PropertyMetadata maxMergeMB = null;
		for (PropertyMetadata property : collection.list(new SearchCriteria(), true)) {
			if (property.getName().name().equals("maxMergeMB")) {
				maxMergeMB = property;
			}
		}
		assertEquals(2048, maxMergeMB.getValue());
		assertEquals(2048, maxMergeMB.getDefaultValue());
		List<PropertyMetadata> sorted = collection.list(new SearchCriteria(), true);
		// The natural order of PropertyMetadata is expected to follow the names, and only the
		// first pair is checked.
		Collections.sort(sorted);
		assertTrue(sorted.get(0).getName().name().compareTo(sorted.get(1).getName().name()) <= 0);

		CFG.collectionRemoved(collectionDir.getPath());
		assertFalse(CFG.collectionLoaded(collectionDir.getPath()));
	}

	@Test
	public void importsAnOldFormatCollectionConfiguration() throws Exception {
		File collectionDir = tmp.newFolder("old");
		// This server version is accepted, unlike the one used in
		// refusesACollectionOfANewerServer.
		writeOldCollection(collectionDir, "0.9.0.0-1.1-1");
		CFG.init(tmp.newFolder("config"), CFG.RuntimeMode.SERVER);

		AllCollectionProperties collection = CFG.Collection(collectionDir);
		assertEquals("Old collection", collection.getDescription());
		// Values come from the old XML: queryTimeout 45 under search, and BufferSize 32 and
		// MergeFactor 20 as index properties.
		assertEquals(Integer.valueOf(45), collection.getQueryTimeout());
		assertEquals(Integer.valueOf(32), collection.getBufferSize());
		assertEquals(Integer.valueOf(20), collection.getMergeFactor());
		assertEquals(Boolean.TRUE, collection.getEnablePunctuationSearch());
		// The physical path is the parent of the text index path /archive/old/text. Building both
		// through File keeps the separators right on each platform.
		assertEquals(new File("/archive/old").getPath(), collection.getPhysicalPath());
		CollectionOnly facts = CFG.CollectionOnly(collectionDir);
		assertEquals(Long.valueOf(1200000000000L), facts.getCreationDate());
		assertEquals(Integer.valueOf(7), facts.getUpdateCount());
		// Import writes the repository file in the new format beside the legacy one.
		assertTrue(new File(collectionDir, CFGCollection.REPOSITORY_NAME).exists());

		// the first change of a setting sets the old file aside
		collection.setQueryTimeout(50);
		// Only the absence of the legacy name is asserted, not where the file went.
		assertFalse(new File(collectionDir, CFG15Collection.LEGACY_REPOSITORY_NAME).exists());
	}

	@Test
	public void readsAMigratedOldFormatSystemConfiguration() throws Exception {
		File config = new File(tmp.newFolder("oldconfig"), CFG15System.LEGACY_REPOSITORY_NAME);
		Files.write(config.toPath(), "<config/>".getBytes(StandardCharsets.UTF_8));
		// The migration task must return true for the minimal legacy file. deserialize must then
		// read that file without throwing, which is all this test checks.
		assertTrue(new GlobalConfigFileTask_V2().migrate("2", config.getPath()));
		new CFG15System(config.getParentFile()).deserialize();
	}

	@Test(expected = ConfigurationRuntimeException.class)
	public void refusesACollectionOfANewerServer() throws Exception {
		File collectionDir = tmp.newFolder("newer");
		writeOldCollection(collectionDir, "99.0.0.0-1.1-1");
		CFG.init(tmp.newFolder("config"), CFG.RuntimeMode.SERVER);
		CFG.Collection(collectionDir);
	}

	/**
	 * Writes a legacy collection file with the given server version, plus a minimal
	 * parser_config.xml beside it. The values match those that
	 * importsAnOldFormatCollectionConfiguration asserts, and MaxMergeMB 1000 is written but not
	 * asserted.
	 */
	private static void writeOldCollection(File dir, String serverVersion) throws Exception {
		String xml = "<config><collection>"
				+ "<updateCount>7</updateCount><creationDate>1200000000000</creationDate>"
				+ "<serverCreationVersion>" + serverVersion + "</serverCreationVersion>"
				+ "<description>Old collection</description><enablePunctuationSearch>true</enablePunctuationSearch>"
				+ "<indexes><index><type>Text</type><path>" + new File("/archive/old/text").getPath() + "</path>"
				+ "<property name=\"BufferSize\" value=\"32\"/><property name=\"MergeFactor\" value=\"20\"/>"
				+ "<property name=\"MaxMergeMB\" value=\"1000\"/></index></indexes>"
				+ "<search><queryTimeout>45</queryTimeout></search>"
				+ "</collection></config>";
		Files.write(new File(dir, CFG15Collection.LEGACY_REPOSITORY_NAME).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "parser_config.xml").toPath(), "<?xml version=\"1.0\"?><ParserService/>".getBytes(StandardCharsets.UTF_8));
	}
}
