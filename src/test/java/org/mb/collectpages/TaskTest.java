/*
 * Tests an Ant task that records page and component specification files from a WEB-INF tree in a
 * Tapestry application XML file, by running example/build.xml against a temporary folder. Before
 * each test, setUp writes an application declaring Home at a stale path and Gone with no file on
 * disk, plus Home.page, Login.page, a text file and Border.jwc. The run method passes the two
 * flags as user properties, runs the build's default target, then parses the rewritten application
 * file so XPath queries can check its entries.
 */
package org.mb.collectpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class TaskTest
{
	/**
	 * setUp writes these into the DOCTYPE, and the first test checks that the rewritten file still
	 * carries both.
	 */
	private static final String PUBLIC_ID="-//Apache Software Foundation//Tapestry Specification 3.0//EN";
	private static final String SYSTEM_ID="http://jakarta.apache.org/tapestry/dtd/Tapestry_3_0.dtd";

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	private File webInf;
	private File application;

	@Before
	public void setUp() throws Exception
	{
		// TemporaryFolder gives each test a fresh folder, so a test that overwrites application
		// cannot affect another.
		webInf=tmp.newFolder("WEB-INF");
		application=new File(webInf,"app.application");
		write(application,
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+"<!DOCTYPE application PUBLIC \""+PUBLIC_ID+"\" \""+SYSTEM_ID+"\">\n"
			+"<application name=\"demo\">\n"
			+"\t<page name=\"Home\" specification-path=\"/old/Home.page\"/>\n"
			+"\t<page name=\"Gone\" specification-path=\"/pages/Gone.page\"/>\n"
			+"</application>\n");
		// Home.page exists under pages while Home is declared at /old, which lets updateExisting
		// show a moved path; Gone has no file, which removeMissing needs.
		write(new File(webInf,"pages/Home.page"),"");
		write(new File(webInf,"pages/Login.page"),"");
		// The .txt file must not produce a page, as the count of notes entries checks.
		write(new File(webInf,"pages/notes.txt"),"");
		write(new File(webInf,"comps/Border.jwc"),"");
	}

	@Test
	public void collectsNewPagesAndComponents() throws Exception
	{
		Document doc=run("false","false");
		assertEquals("/pages/Login.page",value(doc,"//page[@name='Login']/@specification-path"));
		assertEquals("/comps/Border.jwc",value(doc,"//component-type[@type='Border']/@specification-path"));
		assertEquals("/old/Home.page",value(doc,"//page[@name='Home']/@specification-path"));
		// A count of 1 shows that Home is not added a second time when updateExisting is false.
		assertEquals("1",value(doc,"count(//page[@name='Home'])"));
		assertEquals("1",value(doc,"count(//page[@name='Gone'])"));
		assertEquals("0",value(doc,"count(//page[@name='notes'])"));
		assertEquals(PUBLIC_ID,doc.getDoctype().getPublicId());
		assertEquals(SYSTEM_ID,doc.getDoctype().getSystemId());
		// Each pass replaces the application with no DOCTYPE, then with a SYSTEM one, and checks
		// that Login is still added.
		String[] doctypes={"","<!DOCTYPE application SYSTEM \"app.dtd\">\n"};
		for(int i=0;i<doctypes.length;i++)
		{
			write(application,doctypes[i]+"<application name=\"demo\"/>\n");
			assertEquals("/pages/Login.page",value(run("false","false"),"//page[@name='Login']/@specification-path"));
		}
	}

	@Test
	public void updateExistingMovesDeclaredPath() throws Exception
	{
		Document doc=run("true","false");
		assertEquals("/pages/Home.page",value(doc,"//page[@name='Home']/@specification-path"));
	}

	@Test
	public void removeMissingDropsGoneDeclaration() throws Exception
	{
		Document doc=run("false","true");
		assertEquals("0",value(doc,"count(//page[@name='Gone'])"));
	}

	@Test
	public void mistakesFail() throws Exception
	{
		// No properties are set, so the task fails before it reads any file.
		Task task=new Task();
		task.setProject(new Project());
		try
		{
			task.execute();
			fail();
		}
		catch(BuildException e)
		{
			assertTrue(e.getMessage().startsWith("You must declare the application file"));
		}
		// Content that is not XML makes parsing fail inside the build.
		write(application,"not xml");
		try
		{
			run("false","false");
			fail();
		}
		catch(BuildException e)
		{
			assertTrue(e.getMessage().startsWith("Cannot parse application file"));
		}
	}

	private Document run(String updateExisting,String removeMissing) throws Exception
	{
		Project project=new Project();
		project.init();
		project.setUserProperty("application",application.getAbsolutePath());
		project.setUserProperty("dir",webInf.getAbsolutePath());
		project.setUserProperty("updateExisting",updateExisting);
		project.setUserProperty("removeMissing",removeMissing);
		// The relative path resolves against the working directory, so the tests expect to run
		// from the project root.
		ProjectHelper.configureProject(project,new File("example/build.xml"));
		project.executeTarget(project.getDefaultTarget());
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		// Turning off external DTD loading stops the parser from fetching SYSTEM_ID or the missing
		// app.dtd.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		return dbf.newDocumentBuilder().parse(application);
	}

	private static String value(Document doc,String xpath) throws Exception
	{
		// The result is a string, so count() gives "1" and an attribute that is absent gives "".
		return XPathFactory.newInstance().newXPath().evaluate(xpath,doc);
	}

	private static void write(File file,String text) throws Exception
	{
		// Creates the pages and comps directories before the file is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(),text.getBytes(StandardCharsets.UTF_8));
	}
}
