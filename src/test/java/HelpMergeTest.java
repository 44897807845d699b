/*
 * Tests HelpMerge end to end by running it in a child java process over a fresh copy of example/
 * and then checking its printed report and the XML files it wrote. Each test calls example() for
 * its own scratch tree, may change files in it, and then calls merge() on it. read() and books()
 * inspect the results. Merged help for the default locale lands under WHXDATA, and each locale
 * folder gets its own whxdata beside it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs HelpMerge as its users do, in a child java process whose working directory is a scratch
 * copy of example/, and checks what it printed and wrote.
 */
public class HelpMergeTest
{
    /**
     * Path from the scratch root to the merged output of the default locale; read() joins it onto
     * the root.
     */
    private static final String WHXDATA = "fw/resources/help/whxdata/";
    
    /**
     * The rule makes a new base folder for each test, so every example() call inside one test
     * still gets a separate tree.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void agentsComeInPackageOrderThenFolderOrder() throws Exception
    {
        File root = example();
        // A help folder that the printed agent list must never show, as checked below.
        new File(root, "stray/resources/help").mkdirs();
        // whxdata is preferred, so this empty whdata folder is never read.
        new File(root, "pkgA/resources/help/whdata").mkdirs();
        String out = merge(root);
        // Agents are printed one per line with four spaces of indent, pkgB before pkgA, and the
        // block ends with "  - -".
        assertTrue(out, out.contains("  AGENT HELP DIRECTORIES:\n    pkgB\n    pkgA\n  - -"));
        // The framework folder must not appear as an agent line; the four spaces and the newline
        // keep this from matching "fw" in other text.
        assertFalse(out, out.contains("nosuch") || out.contains("stray") || out.contains("    fw\n"));
        assertTrue(out, out.endsWith("### COMPLETED SUCCESSFULLY ###\n"));
        String topics = read(root, WHXDATA + "whftdata0.xml");
        // Topics are merged in agent order, so pkgB's overview comes before pkgA's.
        assertTrue(topics, topics.indexOf("pkgB_overview") < topics.indexOf("pkgA_overview"));
    }
    
    @Test
    public void localeFoldersAreMergedIntoTheirOwnWhxdata() throws Exception
    {
        File root = example();
        Path de = root.toPath().resolve("fw/resources/help/de");
        // Copies of de under the names EN and en_us; the assertion further down requires that
        // neither is reported as a locale folder.
        copy(de, de.resolveSibling("EN"));
        copy(de, de.resolveSibling("en_us"));
        // No agent has a fr help: the framework's own files are copied through.
        copy(de.resolve("xmlsource"), de.resolveSibling("fr/xmlsource"));
        new File(root, "fw/resources/help/fr/whxdata").mkdir();
        String out = merge(root);
        assertTrue(out, out.contains("LOCALE FOLDER: fr"));
        assertTrue(out, out.endsWith("### COMPLETED SUCCESSFULLY ###\n"));
        // With no agent help in fr, the output must be the framework source with only its outer
        // whitespace trimmed.
        assertEquals(read(root, "fw/resources/help/de/xmlsource/whtdata0.xml").trim(),
                     read(root, "fw/resources/help/fr/whxdata/whtdata0.xml"));
        assertTrue(out, out.contains("LOCALE FOLDER: de"));
        assertFalse(out, out.contains("LOCALE FOLDER: EN") || out.contains("LOCALE FOLDER: en_us"));
        // Locale output sits one folder deeper than the default, so agent URLs climb four levels
        // here where the default locale uses three.
        assertTrue(read(root, "fw/resources/help/de/whxdata/whtdata0.xml")
                   .contains("url=\"../../../../pkgA/resources/help/de/pkgA_uebersicht.htm\""));
    }
    
    @Test
    public void contentsAndTopicListKeepEachHelpsUrls() throws Exception
    {
        File root = example();
        merge(root);
        String contents = read(root, WHXDATA + "whtdata0.xml");
        // Framework entries keep their URLs unchanged, while agent URLs get the prefix
        // ../../../<package>/resources/help/.
        assertTrue(contents, contents.contains("<book name=\"Framework\" url=\"welcome.htm\">"));
        assertTrue(contents, contents.contains("<item name=\"Billing\" url=\"../../../pkgB/resources/help/pkgB_billing.htm\"/>"));
        assertTrue(contents, contents.contains("<item name=\"Installing Agent A\" url=\"../../../pkgA/resources/help/pkgA_install.htm\"/>"));
        // Books follow the agent order; the de contents hold only Agent A, so pkgB contributes no
        // de book.
        assertEquals("[Framework, Agent B, Agent A]", books(root, WHXDATA + "whtdata0.xml"));
        assertEquals("[Rahmen, Agent A]", books(root, "fw/resources/help/de/whxdata/whtdata0.xml"));
        // Blank lines are collapsed before comparing, so only the order and text of the lines are
        // checked.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<ftstdata>\n"
                     + "<topic name=\"Welcome\" url=\"welcome.htm\"/>\n"
                     + "<topic name=\"Installing\" url=\"install.htm\"/>\n"
                     + "<topic name=\"Agent B\" url=\"../../../pkgB/resources/help/pkgB_overview.htm\"/>\n"
                     + "<topic name=\"Billing\" url=\"../../../pkgB/resources/help/pkgB_billing.htm\"/>\n"
                     + "<topic name=\"Agent A\" url=\"../../../pkgA/resources/help/pkgA_overview.htm\"/>\n"
                     + "<topic name=\"Installing Agent A\" url=\"../../../pkgA/resources/help/pkgA_install.htm\"/>\n"
                     + "<topic name=\"Agent A settings\" url=\"../../../pkgA/resources/help/pkgA_settings.htm\"/>\n"
                     + "</ftstdata>",
                     read(root, WHXDATA + "whftdata0.xml").replaceAll("\n+", "\n"));
    }
    
    @Test
    public void indexHoldsEveryRootKeySorted() throws Exception
    {
        File root = example();
        merge(root);
        // Keys are sorted by name but not joined: the framework's "install", with its nested key,
        // and pkgA's "install" stay as two separate keys.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<indexdata>\n"
                     + "<key name=\"agent\">\n\t<topic name=\"Agent A\" url=\"../../../pkgA/resources/help/pkgA_overview.htm\"/>\n</key>\n"
                     + "<key name=\"billing\">\n\t<topic name=\"Billing\" url=\"../../../pkgB/resources/help/pkgB_billing.htm\"/>\n</key>\n"
                     + "<key name=\"install\">\n\t<topic name=\"Installing\" url=\"install.htm\"/>\n"
                     + "\t<key name=\"framework\">\n\t\t<topic name=\"Installing\" url=\"install.htm\"/>\n\t</key>\n</key>\n"
                     + "<key name=\"install\">\n\t<topic name=\"Installing Agent A\" url=\"../../../pkgA/resources/help/pkgA_install.htm\"/>\n</key>\n"
                     + "<key name=\"welcome\">\n\t<topic name=\"Welcome\" url=\"welcome.htm\"/>\n</key>\n"
                     + "</indexdata>",
                     read(root, WHXDATA + "whidata0.xml"));
        // num counts the six top-level keys, both "install" keys included.
        assertTrue(read(root, WHXDATA + "whidx.xml").contains("<chunkinfo url=\"whidata0.xml\" first=\"agent\" last=\"welcome\" num=\"6\"/>"));
    }
    
    @Test
    public void searchKeysAreMergedWithTopicsRenumbered() throws Exception
    {
        File root = example();
        merge(root);
        // Topics: framework 0..1, then pkgB 0..1 as 2..3, then pkgA 0..2 as 4..6.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<ftswdata>\n"
                     + "<key name=\"agent\">4,6,</key>\n"
                     + "<key name=\"billing\">3,</key>\n"
                     + "<key name=\"install\">1,5,</key>\n"
                     + "<key name=\"welcome\">0,1,2,</key>\n"
                     + "</ftswdata>",
                     read(root, WHXDATA + "whfwdata0.xml"));
        // Seven topics in all give the range 0 to 6.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<fts>\n"
                     + "<chunkinfo url=\"whfwdata0.xml\" first=\"agent\" last=\"welcome\"/>\n"
                     + "<tchunkinfo first=\"0\" last=\"6\" url=\"whftdata0.xml\" />\n</fts>",
                     read(root, WHXDATA + "whfts.xml"));
        // The de search keys are sorted on their own, so their last key differs from the default
        // locale.
        assertTrue(read(root, "fw/resources/help/de/whxdata/whfts.xml").contains("first=\"agent\" last=\"willkommen\""));
    }
    
    @Test
    public void glossaryHoldsEveryEntrySorted() throws Exception
    {
        File root = example();
        merge(root);
        // Entries from every help are listed once each, sorted by name.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<glossarydata>\n"
                     + "<entry name=\"Agent\"><description>A package that adds its help to the framework.</description></entry>\n"
                     + "<entry name=\"Alert\"><description>A message that asks for attention.</description></entry>\n"
                     + "<entry name=\"Billing\"><description>Charging for the use of a service.</description></entry>\n"
                     + "<entry name=\"Framework\"><description>The base product that the agents plug into.</description></entry>\n"
                     + "</glossarydata>",
                     read(root, WHXDATA + "whgdata0.xml"));
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<glossary>\n"
                     + "<chunkinfo url=\"whgdata0.xml\" first=\"Agent\" last=\"Framework\" num=\"4\" />\n</glossary>",
                     read(root, WHXDATA + "whglo.xml"));
    }
    
    @Test
    public void missingFilesGiveErrorsOrFailure() throws Exception
    {
        File root = example();
        // pkgB keeps its data in a whdata folder; deleting its glossary there should only cause an
        // error for that agent.
        new File(root, "pkgB/resources/help/whdata/whgdata0.xml").delete();
        String out = merge(root);
        assertTrue(out, out.contains("*** Unable to load the glossary file for agent 'pkgB' ***"));
        assertTrue(out, out.endsWith("### ERRORS FOR ONE OR MORE LOCALES ###\n"));
        // After that error the glossary still holds the other helps' entries, and the contents
        // file is still written.
        assertTrue(read(root, WHXDATA + "whgdata0.xml").contains("\"Agent\""));
        assertTrue(new File(root, WHXDATA + "whtdata0.xml").exists());
        
        // Second case on a new copy: without the package order file the whole run is reported as
        // failed rather than as having errors.
        root = example();
        new File(root, "PackageOrder.txt").delete();
        out = merge(root);
        assertTrue(out, out.contains("*** Unable to read the package order file ***"));
        assertTrue(out, out.endsWith("### FAILED FOR ONE OR MORE LOCALES ###\n"));
    }
    
    /**
     * @return a new scratch copy of example/.
     */
    private File example() throws IOException
    {
        File root = tmp.newFolder();
        // Copies from "example" relative to the test's working directory.
        copy(Paths.get("example"), root.toPath());
        return root;
    }
    
    private static void copy(Path from, Path to) throws IOException
    {
        // Files.walk gives each directory before anything inside it, so createDirectories always
        // runs before a file is copied into it; try-with-resources closes the walk.
        try (Stream<Path> paths = Files.walk(from))
        {
            // Casting to Iterable allows a plain loop, so the IOException from createDirectories
            // or copy passes straight up to the caller.
            for (Path p : (Iterable<Path>) paths::iterator)
            {
                // For from itself the relative path is empty and q is the target itself, which
                // createDirectories accepts. Files.copy throws if a target file already exists.
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(q);
                else
                    Files.copy(p, q);
            }
        }
    }
    
    /**
     * Runs HelpMerge in root and returns what it printed, with "\n" line ends.
     */
    private static String merge(File root) throws Exception
    {
        // Uses the java launcher and class path of the running JVM, so the child finds the same
        // HelpMerge class; no arguments are passed.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                       "-cp", System.getProperty("java.class.path"), "HelpMerge")
            .directory(root).redirectErrorStream(true).start();
        // Error output is merged into standard output so error lines appear in out. Reading
        // everything before waitFor stops the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // The exit code is not checked; the tests judge the run only by its printed text.
        p.waitFor();
        // Turns platform line ends into "\n" so the expected strings work on any system.
        return out.replace(System.lineSeparator(), "\n");
    }
    
    /**
     * Parses a contents file and returns the names of its books in order.
     */
    private static String books(File root, String path) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(root, path));
        // The root must be tocdata, and it must be the only tocdata element, so merged contents
        // were not nested as whole documents.
        assertEquals("tocdata", doc.getDocumentElement().getTagName());
        assertEquals(1, doc.getElementsByTagName("tocdata").getLength());
        List<String> names = new ArrayList<>();
        // getElementsByTagName returns every book in document order, nested books included.
        NodeList books = doc.getElementsByTagName("book");
        for (int i = 0; i < books.getLength(); i++)
            names.add(((Element) books.item(i)).getAttribute("name"));
        return names.toString();
    }
    
    private static String read(File root, String path) throws IOException
    {
        // Decodes with the default charset and normalises line ends in the same way as merge().
        return new String(Files.readAllBytes(new File(root, path).toPath())).replace(System.lineSeparator(), "\n");
    }
}
