import com.objectspace.jgl.OrderedSet;
import com.objectspace.jgl.Stack;
import com.objectspace.jgl.predicates.LessCollator;
import com.objectspace.jgl.predicates.LessNumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class merges all agent helps into the framework help.
 * 
 * The merged files include the contents, index, search2, search,
 * last, and glossary files.
 *
 */
public class HelpMerge
{
    /**
     * All paths are relative to the working directory, which holds PackageOrder.txt, the fw
     * directory and one directory per agent package.
     */
    private static final String BLANK = " ";
    private static final String COMMA = ",";
    private static final String CONTENTS_FILE = "whtdata0.xml";
    private static final String ENDL = System.getProperty("line.separator");
    private static final String FTS = "<fts>";
    private static final String FTSTDATA = "<ftstdata>";
    private static final String FTSWDATA = "<ftswdata>";
    private static final String GLOSSARY2_FILE = "whglo.xml";
    private static final String GLOSSARYDATA = "<glossarydata>";
    private static final String GLOSSARY_FILE = "whgdata0.xml";
    private static final String INDEX2_FILE = "whidx.xml";
    private static final String INDEX_FILE = "whidata0.xml";
    private static final String KEYNAME = "<key name=";
    private static final String LAST_FILE = "whftdata0.xml";
    private static final String LTQMARK = "<?";
    
    public static final int RC_ERRORS = 1;
    public static final int RC_FAILED = 2;
    public static final int RC_OK = 0;
    
    private static final String SEARCH2_FILE = "whfts.xml";
    private static final String SEARCH_FILE = "whfwdata0.xml";
    private static final String SLASHFTSTDATA = "</ftstdata>";
    private static final String SLASHFTS = "</fts>";
    private static final String SLASHFTSWDATA = "</ftswdata>";
    private static final String SLASHGLOSSARYDATA = "</glossarydata>";
    private static final String SLASHKEY = "</key>";
    private static final String SLASHTOCDATA = "</tocdata>";
    private static final String URLATTR = "url=\"";
    private static final String TOCDATA = "<tocdata>";
    
    /**
     * The locale for the merge.
     */
    private String _locale;
    
    /**
     * The current return code for the merge.
     */
    private int _rc;
    
    /**
     * The list of AgentHelp objects for this locale.
     */
    private List _agentHelps;
    
    /**
     * The framework main contents directory.
     */
    private File _srcFwXmlDir;
    
    /**
     * The framework destination where the merged files will be written.
     */
    private File _dstFwXmlDir;
    
    /**
     * The framework directory.
     */
    private File _fwDir;
    
    /*--------------------------------------------------------------*/
    /*-- CONSTRUCTOR -----------------------------------------------*/
    /*--------------------------------------------------------------*/
    
    public HelpMerge(String locale) 
    {
        // A null locale selects the default help without locale folders.
        _locale = locale;
    }

    /*--------------------------------------------------------------*/
    /*--PRIVATE INSTANCE METHODS------------------------------------*/
    /*--------------------------------------------------------------*/
    
    /**
     * Builds the URL needed for replacement of agent index, contents,
     * and last files.
     * 
     * @param AgentHelp object
     * @return the url to use for substitution.
     */
    private String _buildURL(AgentHelp help)
    {
        String url = null;
        
        // This rewrites the opening url=" of every url attribute in the agent's part. A locale adds
        // one more "../" to match its extra directory level. Package "pkg" with locale "de" gives
        // url="../../../../pkg/resources/help/de/.
        if (_locale != null)
            url = "url=\"../../../../" + help + "/resources/help/" + _locale + "/";
        else
            url = "url=\"../../../" + help+ "/resources/help/";
        
        return url;
    }
    
    /**
     * Finds all the agent help directories.
     * 
     * The packages listed in the PackageOrder.txt file come first, in the
     * order of that file, followed by any other package directories found.
     * 
     * @return true if successful, false if fails.
     */
    private boolean _findAgentHelps()
    {
        _agentHelps = new ArrayList();
        
        // First, get ordered list of app helps from the PackageOrder.
        // txt file.
        try (BufferedReader r = new BufferedReader(new FileReader("PackageOrder.txt")))
        {
            String s = r.readLine();
            while (s != null)
            {
                // Only the first whitespace-separated token of each line is used, and blank lines
                // are skipped. Names that are repeated or have no help directory are ignored.
                StringTokenizer st = new StringTokenizer(s);
                if (st.hasMoreTokens())
                {
                    AgentHelp ah = new AgentHelp(st.nextToken());
                    if (ah.exists())
                    {
                        if (!_agentHelps.contains(ah))
                            _agentHelps.add(ah);
                    }
                }
                s = r.readLine();
            }
        }
        catch (IOException e)
        {
            // A missing or unreadable PackageOrder.txt fails the whole merge for this locale.
            System.out.println("*** Unable to read the package order file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Next, build a list of agent helps in this package
        File dir = new File(".");
        // Packages not listed in the order file follow in the order listFiles returns, which is
        // unspecified. The fw directory is always excluded.
        File list[] = dir.listFiles();
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].isDirectory() && 
                !list[i].getName().equals("fw"))
            {
                AgentHelp ah = new AgentHelp(list[i].getName());
                if (!(_agentHelps.contains(ah)))
                {
                    if (ah.exists())
                        _agentHelps.add(ah);
                }
            }
        }
        
        // Display the list of agent help directories found.
        System.out.println("  AGENT HELP DIRECTORIES:");
        int numfilesi = _agentHelps.size();
        for (int n=0; n<numfilesi; n++)
        {
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            System.out.println("    " + ah);
        }
        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        return true;
    }
    
    /**
     * Use xml source files to get file contents.
     * 
     * @param file object the xml file
     * @return the xml file contents
     * @throws IOException
     */
    private String _getFileContents(File file) 
    throws IOException
    {
        FileReader f = new FileReader(file);
        // The char buffer is sized from the file's length in bytes and filled with one read.
        // FileReader and FileWriter use the platform default charset.
        int len = (int) file.length();
        char[] c = new char[len];
        f.read(c, 0, len);
        String s = new String(c);
        f.close();
        return s;
    }
    
    /**
     * Determines if the file found is a valid agent locale directory.
     * 
     * @param file object to be examined
     * @return true if this is a valid agent locale directory.
     */
    private static boolean _isAgentLocaleHelpDir(File file)
    {
        String name = file.getName();
        
        if (!file.isDirectory())
            return false;
        
        // This accepts a two-character name with no upper-case letters, such as "en". It also
        // accepts a five-character name with lower-case language, "_" and upper-case country, such
        // as "de_DE". "EN", "en_us" and "en-US" are rejected.
        if (name.length() == 2)
        {
            if (!name.toLowerCase().equals(name))
                return false;
        }
        else if (name.length() == 5)
        {
            if (name.charAt(2) != '_')
                return false;
            
            String language = name.substring(0,2);
            String country = name.substring(3,5);
            
            if (!language.toLowerCase().equals(language))
                return false;
            
            if (!country.toUpperCase().equals(country))
                return false;
        }
        else
            return false;
        
        return true;
    }
    
    /**
     * Merges the contents files.
     * 
     * The algorithm for merging the contents file is to use all the information
     * contained in the file(including the root tocdata element) for the first
     * file processed.  For subsequent files, strip off everything up to and including the
     * opening tocdata element for agent folders and what follows the
     * closing tocdata element inclusive.  Then reset the URL path to reference
     * the folders of the file being resolved.
     * 
     * @return true if successful, false if fails.
     */
    private boolean _mergeContents()
    {
        StringBuffer ed = new StringBuffer();
        File f = null;
        int end = 0;
        int numfilesi;

        // Display a message with the files we found.
        System.out.println("  MERGING CONTENT FILES:");
        
        // Read the framework contents into the buffer
        try
        {
            f = new File(_srcFwXmlDir, CONTENTS_FILE);
            ed.append(_getFileContents(f));
            
            // Remove the closing tag
            ed.delete(ed.toString().lastIndexOf(SLASHTOCDATA), ed.length());
            
            end = ed.length();
            System.out.println("    " + f.getAbsolutePath());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load the framework contents file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Retrieve the number of agent directories.
        numfilesi = _agentHelps.size();
        
        System.out.println("Application Helps to Merge:" + numfilesi);

        // Prepare the loop variables.
        int start = -1;
        String urlPrefix = null;
        
        // Loop through all our files and prepare for merge.
        for (int n=0; n<numfilesi; n++)
        {
            // Get the agent help
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            
            try
            {
                // Get the entire file
                f = new File(ah.getXmlDir(), CONTENTS_FILE);
                // The framework's full prologue and root tag stay at the start, while its closing
                // tag is removed and appended once at the end.
                ed.append(_getFileContents(f));
                
                // Now delete the WebHelp ending from the agent help
                ed.delete(ed.toString().lastIndexOf(SLASHTOCDATA), ed.length());
                
                // Now delete the WebHelp beginning plus the tocdata tag.
                start = ed.toString().indexOf(TOCDATA, end) + TOCDATA.length();
                ed.delete(end, start);
                
                // Get the new urlPrefix 
                urlPrefix = _buildURL(ah);
                
                // Substitute the URL prefix in this agent's part only
                _replaceAll(ed, URLATTR, urlPrefix, end);
                
                // Set up next round append point.
                end = ed.length();
                
                System.out.println("    " + f.getAbsolutePath());
            }
            catch(IOException e)
            {
                System.out.println("*** Unable to load the contents file for agent '" + ah + "' ***");
                _rc = RC_ERRORS;
            }
        }
        
        // Append the closing root tag
        ed.append(SLASHTOCDATA);

        // Create the merged xml file
        try
        {
            _setFileContents(new File(_dstFwXmlDir, CONTENTS_FILE), ed.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write contents file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        return true;
    }
    
    /**
     * Merge glossary data.
     * 
     * @return true if successful, false otherwise.
     */
    private boolean _mergeGlossary()
    {
        // Prepare our data buffer.
        StringBuffer ed = new StringBuffer();
        File f = null;
        int end = 0;
        int numfilesi;
        String header = null;
        
        // Display a message with the files we found.
        System.out.println("  MERGING GLOSSARY FILES:");
        
        // Read the framework glossary into the buffer
        try
        {
            f = new File(_srcFwXmlDir, GLOSSARY_FILE);
            ed.append(_getFileContents(f));
            
            // Retrieve the xml declaration.
            header = ed.substring(ed.toString().indexOf(LTQMARK), 
                                  ed.toString().indexOf("?>")+2);
            
            // Remove everything up to and including opening tag
            ed.delete(0, ed.toString().indexOf(GLOSSARYDATA) + 
                         GLOSSARYDATA.length());
            
            // Remove the closing tag
            ed.delete(ed.toString().lastIndexOf(SLASHGLOSSARYDATA),
                      ed.length());
            
            end = ed.length();
            System.out.println("    " + f.getAbsolutePath());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load the framework glossary file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Retrieve the number of agent directories.
        numfilesi = _agentHelps.size();

        // Now merge agent glossaries.
        for (int n=0; n<numfilesi; n++)
        {
            // Get the agent help
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            
            try
            {
                // Get the next file contents into buffer
                f = new File(ah.getXmlDir(), GLOSSARY_FILE);
                // The agent text from the old end through its <glossarydata> tag is removed, and
                // so is its closing tag. Only its entries remain.
                ed.append(_getFileContents(f));

                // Now delete the WebHelp ending from the agent help
                ed.delete(ed.toString().lastIndexOf(SLASHGLOSSARYDATA), ed.length());
                
                // Now delete the WebHelp beginning plus the glossarydata tag.
                ed.delete(end, ed.toString().indexOf(GLOSSARYDATA, end) + GLOSSARYDATA.length());

                // Set up next round append point.
                end = ed.length();
                
                System.out.println("    " + f.getAbsolutePath());
            }
            catch(IOException e)
            {
                System.out.println("*** Unable to load the glossary file for agent '" + ah + "' ***");
                _rc = RC_ERRORS;
            }
        }
        
        // Since Glossary can be spread across multiple files.  In order to 
        // find the first and last terms we need to collate the glossary.
        List l = new ArrayList();
        // Each term runs from one <entry name=" to the next, and the last term runs to the end of
        // the buffer. Any text between entries becomes part of the preceding trimmed term.
        int start = ed.toString().indexOf("<entry name=\"");
        int last = -1;
        while (start >= 0)
        {
            last = ed.toString().indexOf("<entry name=\"", start+1);
            // A later match is always past start, so "> 0" means found.
            if (last > 0)
                l.add(ed.substring(start, last).trim()); // Gets each term.
            else
                l.add(ed.substring(start).trim()); // Gets last term.
            
            start = last;
        }
        
        // Sort the terms
        Collections.sort(l);
        // Terms are sorted in natural String order, which here means the order of their full entry
        // text.
        int num = l.size();  // Get the number of entries
        String first = "";
        String last2 = "";
        
        // Get the first and last terms
        if (l.size() > 0)
        {
            // first and last are the text between the first pair of quotes in the first and last
            // sorted entries. With no entries both stay empty and num is 0.
            String s = (String) l.get(0);
            start = s.indexOf("\"") + 1;
            int end2 = s.indexOf("\"",start);
            first = s.substring(start, end2);
            
            s = (String) l.get(l.size()-1);
            start = s.indexOf("\"") + 1;
            end2 = s.indexOf("\"",start);
            last2 = s.substring(start, end2);
        }
        
        // Copy the glossary into a new buffer to write glossary out.
        StringBuffer glo = new StringBuffer();
        // The framework's XML declaration heads both glossary files. The agents' own declarations
        // are removed with their preamble.
        glo.append(header).append(ENDL);
        glo.append(GLOSSARYDATA).append(ENDL);
        for (int x=0; x<l.size(); x++)
        {
            glo.append(l.get(x)).append(ENDL);
        }
        glo.append(SLASHGLOSSARYDATA);

        // Create the merged glossary file
        try
        {
            _setFileContents(new File(_dstFwXmlDir, GLOSSARY_FILE), glo.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write glossary file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }

        // Update the glossary2 index data
        try
        {
            // Construct new glossary2 file information.
            StringBuffer glo2 = new StringBuffer();
            glo2.append(header).append(ENDL);
            glo2.append("<glossary>").append(ENDL);
            glo2.append("<chunkinfo url=\"");
            glo2.append(GLOSSARY_FILE);
            glo2.append("\" first=\"");
            glo2.append(first);
            glo2.append("\" last=\"");
            glo2.append(last2);
            glo2.append("\" num=\"");
            glo2.append(num);
            glo2.append("\" />").append(ENDL);
            glo2.append("</glossary>");
            
            // Build new whglo.xml file.
            _setFileContents(new File(_dstFwXmlDir, GLOSSARY2_FILE), glo2.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to update glossary2 file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }

        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        return true;
    }
    
    /**
     * Merges index data.
     * 
     * @return true if successful, false if errors.
     */
    private boolean _mergeIndex()
    {
        // Prepare our data buffer.
        StringBuffer ed = new StringBuffer();
        File f = null;
        int end = 0;
        int numfilesi;

        // Display a message with the files we found.
        System.out.println("  MERGING INDEX FILES:");
        
        // Read the framework index into the buffer
        try
        {
            f = new File(_srcFwXmlDir, INDEX_FILE);
            ed.append(_getFileContents(f));
            
            // Remove the closing tag
            ed.delete(ed.toString().lastIndexOf("</indexdata>"), ed.length());
            
            end = ed.length();
            System.out.println("    " + f.getAbsolutePath());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load the framework index file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Retrieve the number of agent directories.
        numfilesi = _agentHelps.size();

        String urlPrefix = null;

        // Loop through all our files and prepare for merge.
        for (int n=0; n<numfilesi; n++)
        {
            // Get the agent help
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            
            try
            {
                // Get the entire file
                f = new File(ah.getXmlDir(), INDEX_FILE);
                // The agent's closing tag is removed, then everything from the old end through its
                // <indexdata> tag. 11 is the length of "<indexdata>".
                ed.append(_getFileContents(f));
                
                // Now delete the index termination 
                ed.delete(ed.toString().lastIndexOf("</indexdata>"), ed.length());
                
                // Now delete the WebHelp beginning plus the indexdata tag.
                ed.delete(end, ed.toString().indexOf("<indexdata>", end) + 11);
                
                // Get the new urlPrefix 
                urlPrefix = _buildURL(ah);
                
                // Substitute the URL prefix in this agent's part only
                _replaceAll(ed, URLATTR, urlPrefix, end);

                // Set up next round append point.
                end = ed.length();
                
                System.out.println("    " + f.getAbsolutePath());
            }
            catch(IOException e)
            {
                System.out.println("*** Unable to load the index file for agent '" + ah + "' ***");
                _rc = RC_ERRORS;
            }
        }
        
        // Split the key entries, collate them and write them sorted.
        OrderedSet h = new OrderedSet(new LessCollator(), false);
        
        // Used to track open and closing key entries.
        Stack st1 = new Stack();
        
        // Retrieve the header and parse between the braces.
        int headerEnd = ed.toString().indexOf("?>");
        // The header is everything up to and including the first "?>" in the framework index file.
        String header = ed.toString().substring(0,headerEnd+2);

        // Remove up to head keys.
        ed.delete(0, ed.toString().indexOf("<key "));

        // Starting at the first key, separate the keys, write as we get them
        StringTokenizer st_ed = new StringTokenizer(ed.toString(),"\n",false);
        StringBuffer sb2 = new StringBuffer();
        int keyCount = 0;
        
        // Lines are grouped into top-level key elements. An opening key line pushes and a closing
        // line pops, and the group is stored when nesting returns to depth zero. Nested keys
        // therefore stay with their root key.
        while (st_ed.hasMoreTokens())
        {
            String t = st_ed.nextToken();
            sb2.append(t).append(ENDL);
            t = t.trim();
            if (t.startsWith(KEYNAME))
            {
                st1.push("1");
                keyCount++;
            }
            else if (t.startsWith(SLASHKEY))
                st1.pop();

            // Save off the complete key information for the new indices.
            if (st1.size() == 0)
            {
                // h is collator-ordered and rejects duplicates, so identical key blocks from
                // several helps are written once. Blocks are sorted by their full text.
                h.add(sb2.toString());
                sb2 = new StringBuffer();
            }
        }
        
        // Build whidata0.xml
        StringBuffer i0 = new StringBuffer();
        i0.append(header).append(ENDL);
        i0.append("<indexdata>").append(ENDL);
        Enumeration enumh = h.elements();
        String firstKey = null;
        String lastKey = null;
        while(enumh.hasMoreElements())
        {
            String key = (String) enumh.nextElement();
            
            i0.append(key);
            
            // Extract root key from key elem for index files.
            int keyStart = key.indexOf("<key name=\"");
            int keyEnd = -1;
            if (keyStart >= 0)
            {
                // 11 is the length of "<key name=\"". The name runs to the next quote. Because h
                // is sorted, the first and last names found are the first and last root keys.
                key = key.substring(keyStart+11, key.length());
                keyEnd = key.indexOf("\"");
                key = key.substring(0,keyEnd);
                if (firstKey == null)
                    firstKey = key;
                lastKey = key;
            }
        }
        i0.append("</indexdata>");

        // Create the merged index file
        try
        {
            _setFileContents(new File(_dstFwXmlDir, INDEX_FILE), i0.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write index file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        
        // Finally build the whidx.xml file
        try
        {
            System.out.println("  UPDATING INDEX2 FILE:");

            // keyCount counts every <key name= line, nested keys included, before duplicates are
            // dropped.
            System.out.println("    Number of keys: " + keyCount);
            System.out.println("    First root key: " + firstKey);
            System.out.println("    Last root key:  " + lastKey);
            
            f = new File(_srcFwXmlDir, INDEX2_FILE);
            
            // Get entire FW whidx file
            StringBuffer i2 = new StringBuffer(_getFileContents(f));
            
            // Update the values
            int mark = i2.toString().indexOf("first=\"") + 7;
            // 7, 6 and 5 are the lengths of first=", last=" and num=". Only the first occurrence
            // of each attribute in the framework whidx.xml is replaced, and the rest of that file
            // is copied unchanged.
            i2.replace(mark, i2.toString().indexOf("\"", mark+1), firstKey);
            mark = i2.toString().indexOf("last=\"") + 6;
            i2.replace(mark, i2.toString().indexOf("\"", mark+1), lastKey);
            mark = i2.toString().indexOf("num=\"") + 5;
            i2.replace(mark, i2.toString().indexOf("\"", mark+1), Integer.toString(keyCount));
            
            // Build new whidx.xml file.
            _setFileContents(new File(_dstFwXmlDir, INDEX2_FILE), i2.toString());
            System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to update index2 file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }

        return true;
    }

    /**
     * The last file contains references to all topics.
     * 
     * @return true if successful, false if there were errors.
     */
    private boolean _mergeLast()
    {
        // Prepare our data buffer.
        StringBuffer ed = new StringBuffer();
        File f = null;
        int end = 0;
        int numfilesi;

        // Display a message with the files we found.
        System.out.println("  MERGING LAST FILES:");
        
        // Read the framework last file into the buffer
        try
        {
            f = new File(_srcFwXmlDir, LAST_FILE);
            ed.append(_getFileContents(f));
            
            // Remove the closing tag
            ed.delete(ed.toString().lastIndexOf(SLASHFTSTDATA), ed.length());
            
            end = ed.length();
            System.out.println("    " + f.getAbsolutePath());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load the framework last file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        String urlPrefix = null;
        
        // Retrieve the number of agent directories.
        numfilesi = _agentHelps.size();

        // Loop through all our files and prepare for merge.
        for (int n=0; n<numfilesi; n++)
        {
            // Get the agent help
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            
            // Read the agent last into the buffer
            try
            {
                f = new File(ah.getXmlDir(), LAST_FILE);
                ed.append(_getFileContents(f));
                
                // Remove the closing tag
                ed.delete(ed.toString().lastIndexOf(SLASHFTSTDATA), ed.length());
                
                // Now delete the WebHelp beginning plus the ftstdata tag.
                ed.delete(end, ed.toString().indexOf(FTSTDATA, end) + FTSTDATA.length());
                
                // Get the new urlPrefix 
                urlPrefix = _buildURL(ah);
                
                // Substitute the URL prefix in this agent's part only
                _replaceAll(ed, URLATTR, urlPrefix, end);
                
                // Set up next round append point.
                end = ed.length();
                
        	System.out.println("    " + f.getAbsolutePath());
            }
            catch (IOException i)
            {
                System.out.println("*** Unable to load the last file for agent '" + ah + "' ***");
                _rc = RC_ERRORS;
            }
        }

        // Append the closing tag.
        ed.append(SLASHFTSTDATA);

        // Create the merged last file
        try
        {
            _setFileContents(new File(_dstFwXmlDir, LAST_FILE), ed.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write last file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        return true;
    }

    /**
     * Merges the search files.
     * 
     * @return true if successful, false otherwise.
     */
    private boolean _mergeSearch()
    {
        // Prepare our storage areas
        StringBuffer appSearchData = new StringBuffer();
        StringBuffer fwSearch2 = new StringBuffer();
        int ftsEnd = 0;
        File f = null;

        System.out.println("  MERGING SEARCH FILES:");
        
        // First, get foundation framework search2 information, retaining header.
        // We need to strip out our fts tags to merge topic keys.
        String fts2start = null;
        try
        {
            f = new File(_srcFwXmlDir, SEARCH2_FILE);
            fwSearch2 = new StringBuffer(_getFileContents(f));
            // This is the XML declaration from "<?" to "?>" of the framework search2 file, reused
            // as the header of both written search files.
            fts2start = fwSearch2.substring(fwSearch2.toString().indexOf(LTQMARK),
                                            fwSearch2.toString().indexOf("?>")+2);
            
            // ftsEnd is the position of </fts>. The tail is cut first so
            // that the earlier offset tmpStart stays valid for the second delete.
            ftsEnd = fwSearch2.toString().lastIndexOf(SLASHFTS);
            
            int tmpStart = fwSearch2.toString().indexOf(FTS);
            
            // Remove skipped data and FTS data tag from the whfts.xml file.
            fwSearch2.delete(ftsEnd, fwSearch2.length());
            fwSearch2.delete(0, tmpStart + FTS.length());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load framework search2 file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Get our current file count, this is the base offset for our new ids
        String fws2Contents = fwSearch2.toString();
        // This is the value of the last attribute in the framework's <tchunkinfo first="0"
        // last="N">, the zero-based index of its final topic. The text must match exactly, and a
        // non-numeric value makes parseInt throw an unchecked NumberFormatException.
        String tmp = fws2Contents.substring(fws2Contents.indexOf("<tchunkinfo first=\"0\" last=\"") +
                                            "<tchunkinfo first=\"0\" last=\"".length(),
                                            fws2Contents.indexOf ("\"",fws2Contents.indexOf("<tchunkinfo first=\"0\" last=\"") +
                                                                  "<tchunkinfo first=\"0\" last=\"".length()));
        int offset = Integer.parseInt(tmp);  // Last topic index of the framework
        // Agent topics are numbered after the framework's. If the framework's last is 99, the
        // first agent gets 100..(100+appMax), and the next agent starts just past that.
        offset = offset + 1;  // Start from next index.

        // Load all app searchdata first
        int numfilesi = _agentHelps.size();
        for (int n=0; n<numfilesi; n++)
        {
            // Get the agent help
            AgentHelp ah = (AgentHelp)_agentHelps.get(n);
            
            try
            {
                // Read the entire file, then process
                f = new File(ah.getXmlDir(),SEARCH_FILE);
                System.out.println("    " + f.getAbsolutePath());
                StringBuffer sBuff = new StringBuffer(_getFileContents(f));
                
                // Cut off the closing </ftswdata> and remove the <ftswdata> tag.
                sBuff.delete(sBuff.toString().lastIndexOf(SLASHFTSWDATA), sBuff.length());
                sBuff.delete(0, sBuff.toString().indexOf(FTSWDATA) + FTSWDATA.length());
                
                // Agent search data to renumber
                String newSBuff = sBuff.toString();

                // Read the agent fts2 file to get current value
                StringBuffer appSearchTopics = new StringBuffer(_getFileContents(new File(ah.getXmlDir(),SEARCH2_FILE)));
                
                // Remove extraneous data from the fts2 agent search.
                appSearchTopics.delete(appSearchTopics.toString().lastIndexOf(SLASHFTS), appSearchTopics.length());
                appSearchTopics.delete(0, appSearchTopics.toString().indexOf(FTS) + FTS.length());

                // Get the content of the fts file.
                tmp = appSearchTopics.toString().substring(appSearchTopics.toString().indexOf("<tchunkinfo first=\"0\" last=\"") +
                                                             "<tchunkinfo first=\"0\" last=\"".length(),
                                                             appSearchTopics.toString().indexOf ("\"",appSearchTopics.toString().indexOf("<tchunkinfo first=\"0\" last=\"") +
                                                                                                 "<tchunkinfo first=\"0\" last=\"".length()));

                // Number of topics in this file
                int appMax = Integer.parseInt(tmp);
                // localMax is the agent's topic count. An agent whose last="49" has 50 topics, so
                // its indices 0..49 become offset..offset+49 and the offset grows by 50.
                int localMax = appMax + 1;    

                // Scan the application search data from n down to 0 and increment indices for fw files.
                for (int y=localMax-1; y>=0; y--)
                {
                    // Renumbering runs from the highest index down so that no number is rewritten
                    // twice. Each new value offset+y is larger than every y still to be processed.
                    // With offset 10 and ascending order, 0 would become 10 and then 10 would
                    // become 20. Only numbers preceded by a comma or blank and followed by a comma
                    // are matched.
                    newSBuff = _replaceAllFaster(newSBuff, COMMA + y + COMMA, COMMA + (offset+y) + COMMA);
                    newSBuff = _replaceAllFaster(newSBuff, BLANK + y + COMMA, BLANK + (offset+y) + COMMA);
                }
                
                // Update offset for next file merge.
                offset += localMax;

                // Append to the entire file contents
        	appSearchData.append(newSBuff);
            }
            catch (IOException e)
            {
                System.out.println("*** Unable to load search files for agent '" + ah + "' ***");
                _rc = RC_ERRORS;
            }
        }

        // Collated key entries and collated key numbers
        OrderedSet srchAllSlaves = new OrderedSet(new LessCollator(), false);
        OrderedSet srchAllSlaves2 = new OrderedSet(new LessNumber(), false);

        // Load the framework search file.
        try
        {
            f = new File(_srcFwXmlDir, SEARCH_FILE);
            System.out.println("    " + f.getAbsolutePath());
            appSearchData.append(_getFileContents(f));
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load framework search file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }

        // Save the list of app keys - collated.
        String s = appSearchData.toString();
        // Every <key name=...> opening tag in the combined agent and framework data is recorded
        // with "#" and its position appended. The set rejects duplicates, so the suffix keeps
        // repeated key names as separate entries. Collation puts equal names next to each other.
        // y++ moves the search one character past the match found.
        for (int y=0; (y=s.indexOf(KEYNAME, y)) != -1; y++)
        {
        	String key = s.substring(y, s.indexOf(">", y) + 1);
        	
        	srchAllSlaves.add(key + "#" + y);
        }

        // Iterate through all app keys and build the FTS data - merging duplicates.
        OrderedSet accumulator = new OrderedSet(new LessCollator(), false);
        String priorKey = "";
        StringBuffer priorDesc = new StringBuffer();
        
        // Scan over the foundation and application search indices and find matching indices.
        Enumeration y = srchAllSlaves.elements();
        while(y.hasMoreElements())
        {
            // Retrieve each key: <key name=..., #, start location.
            String tmpKeyEntry = (String) y.nextElement();
            // The split uses the last "#", so a key name that itself contains "#" still separates
            // correctly from the position.
            s = tmpKeyEntry.substring(0,tmpKeyEntry.lastIndexOf("#"));
            tmp = tmpKeyEntry.substring(tmpKeyEntry.lastIndexOf("#") + 1);
            int base = Integer.parseInt(tmp);
            
            // Compare prior key against this key, save data blocks or accumulate.
            if (s.compareTo(priorKey) != 0)
            {
                // Adjacent entries with the same opening tag are merged. Each one's content is the
                // text from the end of its opening tag to the next </key>, and the contents are
                // concatenated until a new tag appears.
                if (priorKey.length() > 0)
                    accumulator.add(priorKey + priorDesc + SLASHKEY);
                priorKey = s;
                priorDesc = new StringBuffer();
            }
            
            // We accumulate the numbers
            priorDesc.append(appSearchData.substring(base + s.length(), appSearchData.indexOf(SLASHKEY, base)));
        }
        
        // Get the last key
        accumulator.add(priorKey + priorDesc + SLASHKEY);
        
        // Build the new appsearch file.
        StringBuffer searchBuffer = new StringBuffer();
        // The merged file is rebuilt as one <ftswdata> element holding the collated keys in
        // collation order.
        searchBuffer.append(fts2start).append(ENDL).append(FTSWDATA).append(ENDL);
        
        y = accumulator.elements();
        while(y.hasMoreElements())
        {
            String t = (String) y.nextElement();
            StringBuffer u = new StringBuffer(t.substring(0,t.indexOf(">") + 1));
            // What remains is the comma-separated topic list between
            // the opening and closing tags.
            t = t.substring(u.length(), t.length() - SLASHKEY.length());
            
            StringTokenizer sz = new StringTokenizer(t, ",");
            while (sz.hasMoreElements())
            {
                // Tokens that are only whitespace trim to empty and are skipped. srchAllSlaves2
                // sorts numerically and drops duplicates, so "7,3,7," is written as "3,7,".
                String value = ((String)sz.nextElement()).trim();
                
                // Guard against null tokens!
                if (value.length() != 0)
                    srchAllSlaves2.add(Integer.valueOf(value));
            }
            
            // Append the contents, generate list.
            Enumeration w = srchAllSlaves2.elements();
            while (w.hasMoreElements())
                u.append(w.nextElement()).append(",");

            // The set is reused for every key and must be emptied before the next one.
            srchAllSlaves2.clear();
            u.append(SLASHKEY);
            searchBuffer.append(u.toString()).append(ENDL);
        }
        
        // Close the file with the ftswdata entry.
        searchBuffer.append(SLASHFTSWDATA);
        
        // Retrieve the first key in the app fts2 file for merged root tag value.
        String rootTagStart = searchBuffer.substring(searchBuffer.toString().indexOf("<key name=\"") + 11,
                                                     searchBuffer.toString().indexOf("\">"));
        // The first and last key names of the sorted output become the root range for the search2
        // file. 11 is the length of "<key name=\"".
        String rootTagLast = searchBuffer.substring(searchBuffer.toString().lastIndexOf("<key name=\"") + 11,
                                                     searchBuffer.toString().lastIndexOf("\">"));
        
        // Retrieve the total number of app topics
        int count = 0;
        int y2 = 0;
        try
        {
            // Read framework last to determine number of last docs.
            String fwtText = _getFileContents(new File(_dstFwXmlDir, LAST_FILE));
        
            // Count the topics
            // This reads the merged last file from the destination directory, so _mergeLast must
            // already have run. The topic count is converted to a zero-based last index. With no
            // topics it is -1.
            for (count=0; (y2=fwtText.indexOf("topic name=", y2)) != -1; y2++)
                count++;
            
            // Convert to the zero-based last topic index.
            count--;
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to load framework last file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Write the merged search file.
        try
        {
            // Create the merged search file
            _setFileContents(new File(_dstFwXmlDir, SEARCH_FILE), searchBuffer.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write framework search file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        // Update the appsearch2 file
        StringBuffer fts = new StringBuffer();
        fts.append(fts2start).append(ENDL);
        fts.append(FTS).append(ENDL);
        fts.append("<chunkinfo url=\"").append(SEARCH_FILE).append("\" first=\"").append(rootTagStart).append("\" last=\"").append(rootTagLast).append("\"/>").append(ENDL);
        // The topic range is taken from the merged last file, not from the search files.
        fts.append("<tchunkinfo first=\"0\" last=\"").append(count).append("\" url=\"").append(LAST_FILE).append("\" />").append(ENDL);
        fts.append(SLASHFTS);
        
        // Write to fts.xml
        try
        {
            // Create the merged search2 file
            _setFileContents(new File(_dstFwXmlDir, SEARCH2_FILE), fts.toString());
        }
        catch (IOException e)
        {
            System.out.println("*** Unable to write framework search2 file ***");
            e.printStackTrace();
            _rc = RC_FAILED;
            return false;
        }
        
        System.out.println("  - - - - - - - - - - - - - - - - - - - - -");
        return true;
    }
    
    /**
     * Replace sub-string instances with new sub-string in place.
     * 
     * @param src (StringBuffer) to replace in.
     * @param old (String) to search for.
     * @param fresh (String) to replace 'old'.
     * @param start index to start searching from.
     */
    private void _replaceAll(StringBuffer src, String old, 
                             String fresh, int start)
    {     
       // The search resumes after the inserted text, so a replacement that contains old is not
       // replaced again.
       for (int y=src.toString().indexOf(old,start); y>=0; 
            y=src.toString().indexOf(old,y))
       {
           src.replace(y, y+old.length(), fresh);
           y += fresh.length();
       }
    }

    /**
     * Replace sub-string instances with new sub-string.
     * 
     * @param src (String) to replace in.
     * @param old (String) to search for.
     * @param fresh (String) to replace 'old'.
     * @param start index to start searching from.
     * @return a string where all instances of old are replaced by fresh.
     */
    private String _replaceAll(String src, String old, 
                               String fresh, int start)
    {
        StringBuffer s = new StringBuffer(src);
        _replaceAll(s, old, fresh, start);
        return s.toString();
    }

    /**
     * Replaces all instances of old string with new string.
     * 
     * @param src string to run replacements on.
     * @param old the old string.
     * @param fresh the string to replace old strings.
     */
    private String _replaceAllFaster(String src, String old, String fresh)
    {
       // Prepare our buffer and start index.
       int start = 0;
       int last = 0;
       StringBuffer tmp = new StringBuffer();
       int len = old.length();

       // Scan for each occurrence of old
       while ((last=src.indexOf(old,start)) != -1)
       {
           // Matches are found left to right without overlap, and replaced text is never
           // rescanned. Replacing "aa" in "aaa" gives one replacement. old must not be empty,
           // since indexOf would return start every time and start would never advance.
           tmp.append(src.substring(start,last)).append(fresh);
           start = last + len;
           
       }
       
       // Append any remainder
       if (start < src.length())
           tmp.append(src.substring(start));
       
       return tmp.toString();
    }
    
    /**
    * Set the file contents into the file object using the merge xml files.
    * 
    * @param file object xml file
    * @param contents - what to write to the file
    * @throws IOException
    */
    private void _setFileContents(File file, String contents) 
    throws IOException
    {
        // The file is overwritten, not appended to.
        FileWriter f = new FileWriter(file);
        f.write(contents);
        f.close();
    }
    
    /**
     * Sets up the framework directories.
     * 
     * @return true if successful, false if fails.
     */
    private boolean _setFrameworkDirectories()
    {
        _fwDir = new File("fw");
        if (!_fwDir.exists())
        {
            System.out.println("*** Framework directory does not exist ***");
            _rc = RC_FAILED;
            return false;
        }
        
        // A null locale uses the default help directories. Otherwise the locale folder sits
        // between help and xmlsource or whxdata.
        if (_locale != null)
            _srcFwXmlDir = new File("fw/resources/help/" + _locale + "/xmlsource");
        else
            _srcFwXmlDir = new File("fw/resources/help/xmlsource");
        if (!_srcFwXmlDir.exists())
        {
            System.out.println("*** Framework source xml directory does not exist ***");
            _rc = RC_FAILED;
            return false;
        }
        
        if (_locale != null)
            _dstFwXmlDir = new File("fw/resources/help/" + _locale + "/whxdata");
        else
            _dstFwXmlDir = new File("fw/resources/help/whxdata");
        if (!_dstFwXmlDir.exists())
        {
            System.out.println("*** Framework destination xml directory does not exist ***");
            _rc = RC_FAILED;
            return false;
        }
        
        return true;
    }

    /**
    * The main method for this class.
    * Merges the default help and then the help of every locale
    * folder found under fw/resources/help.
    * @param args not used
    */
    public static void main(String[] args) 
    {
        // Create a default merge job.
        System.out.println("LOCALE FOLDER: default");
        System.out.println("- - - - - - - - - - - - - - - - - - - - - -");
        HelpMerge defaultMerge = new HelpMerge(null);
        int rc = defaultMerge.run();
        System.out.println();
        
        // Next, find all the locale helps and process them.
        File dir = new File("fw/resources/help");
        File list[] = dir.listFiles();
        // Every valid locale folder is merged after the default help, each with its own agent
        // list.
        for (int i = 0; i < list.length; i++)
        {
            // If this is a valid locale help dir then do the merges
            if (_isAgentLocaleHelpDir(list[i]))
            {
                System.out.println("LOCALE FOLDER: " + list[i].getName());
                System.out.println("- - - - - - - - - - - - - - - - - - - - - -");
                HelpMerge useMerge = new HelpMerge(list[i].getName());
                int rc2 = useMerge.run();
                
                // Reset the return code by priorities so that the return code 
                // gives some indiciation of the worst case returned
                if (rc == RC_OK)
                    rc = rc2;
                else if (rc == RC_ERRORS)
                {
                    // This combines the codes so the worst one wins: RC_FAILED is never replaced,
                    // and RC_ERRORS is replaced only by a worse code. OK, ERRORS, OK gives ERRORS.
                    // The result is only printed.
                    if (rc2 != RC_OK)
                        rc = rc2;
                }
                
                System.out.println();
            }
        }
        
        if (rc == RC_FAILED)
            System.out.println("### FAILED FOR ONE OR MORE LOCALES ###");
        else if (rc == RC_ERRORS)
            System.out.println("### ERRORS FOR ONE OR MORE LOCALES ###");
        else
            System.out.println("### COMPLETED SUCCESSFULLY ###");
    }

    /**
     * Runs a single or default merge.  This method returns
     * one of the following values.
     * HelpMerge.RC_OK = 0
     * HelpMerge.RC_ERRORS = 1
     * HelpMerge.RC_FAILED = 2
     * 
     * @return HelpMerge.RC_OK, HelpMerge.RC_ERRORS or HelpMerge.RC_FAILED
     */
    public int run()
    {
        // The code is reset on each run. A step that fails sets RC_FAILED and stops the rest,
        // while an agent that cannot be read sets RC_ERRORS and the run continues.
        _rc = RC_OK;
        
        if (!_setFrameworkDirectories())
            return _rc;
        
        if (!_findAgentHelps())
            return _rc;
        
        if (!_mergeContents())
            return _rc;
        
        if (!_mergeIndex())
            return _rc;
        
        if (!_mergeLast())
            return _rc;
        
        // The order matters. _mergeSearch reads the merged last file written by _mergeLast, and
        // _findAgentHelps must fill _agentHelps before any merge.
        if (!_mergeSearch())
            return _rc;
        
        if (!_mergeGlossary())
            return _rc;
        
        return _rc;
    }
    
    /*--------------------------------------------------------------*/
    /*--PRIVATE INNER CLASSES---------------------------------------*/
    /*--------------------------------------------------------------*/
    
    private class AgentHelp
    {
        /**
         * One agent package whose help is merged. The paths are relative to the working directory.
         */
        private String _id;   // the package directory name
        private File _xmlDir; // the directory where the help resides
        
        /**
         * whxdata is preferred over whdata. When neither exists, _xmlDir stays null and exists()
         * is false.
         */
        public AgentHelp(String id)
        {
            _id = id;
            File f = null;
            File g = null;
            if (_locale != null)
            {
                f = new File(_id + "/resources/help/" + _locale + "/whxdata");
                g = new File(_id + "/resources/help/" + _locale + "/whdata");
            }
            else
            {
                f = new File(_id + "/resources/help/whxdata");
                g = new File(_id + "/resources/help/whdata");
            }
            if (f.exists())
                _xmlDir = f;
            else if (g.exists())
                _xmlDir = g;
        }
        
        /**
         * Equality is by package directory name only, which is what the contains checks rely on.
         */
        public boolean equals(Object o)
        {
            if (o.getClass() != AgentHelp.class)
                return false;
            
            return ((AgentHelp)o)._id.equals(_id);
        }
        
        public boolean exists()
        {
            return _xmlDir != null;
        }
        
        public String getId()
        {
            return _id;
        }
        
        public File getXmlDir()
        {
            return _xmlDir;
        }
        
        public String toString()
        {
            return _id;
        }
    }
}
