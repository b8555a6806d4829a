package ice.storm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The PilotInfos and ScripterInfos of a factory. They are read from a text with one entry a line:
 * <pre>
 * # a comment
 * pilot    &lt;class&gt; &lt;type&gt;[,&lt;type&gt;...] [&lt;class path URL&gt;...]
 * scripter &lt;class&gt; &lt;language&gt;[,&lt;language&gt;...] [&lt;class path URL&gt;...]
 * </pre>
 * Class path URLs are resolved against the code base given to load.
 */
public class InfoCache {

    private static final PilotInfo[] NO_PILOT_INFOS = new PilotInfo[0];

    private Vector pilotInfos = new Vector();
    private Vector scripterInfos = new Vector();

    public void load(InputStream in, URL codeBase) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Lines are trimmed, so indented comments and blank lines are skipped too.
        for (String line; (line = reader.readLine()) != null;) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            StringTokenizer st = new StringTokenizer(line);
            // At least kind, class and the type or language list are required. Otherwise the whole
            // load fails, and infos already read stay added.
            if (st.countTokens() < 3) {
                throw new IOException("Bad line: " + line);
            }
            String kind = st.nextToken();
            String className = st.nextToken();
            StringTokenizer names = new StringTokenizer(st.nextToken(), ",");
            String[] list = new String[names.countTokens()];
            for (int i = 0; i < list.length; i++) {
                list[i] = names.nextToken();
            }
            URL[] classPath = new URL[st.countTokens()];
            for (int i = 0; i < classPath.length; i++) {
                // Relative entries resolve against codeBase; a malformed one fails the load with
                // MalformedURLException.
                classPath[i] = new URL(codeBase, st.nextToken());
            }
            if (kind.equals("pilot")) {
                addPilotInfo(new PilotInfo(className, list, classPath));
            } else if (kind.equals("scripter")) {
                addScripterInfo(new ScripterInfo(className, list, classPath));
            } else {
                // An unknown kind is only detected after the line has been parsed, and it still
                // fails the load.
                throw new IOException("Bad line: " + line);
            }
        }
    }

    public PilotInfo[] getPilotInfos(ContentLoader loader) {
        return getPilotInfos(loader.getContentType());
    }

    /**
     * The infos whose patterns match the type: the exact matches first, then the "major/*"
     * matches, then the "*" ones, each group in the order the infos were added. Never null.
     */
    public synchronized PilotInfo[] getPilotInfos(String contentType) {
        Vector found = new Vector();
        for (int level = PilotInfo.EXACT_MATCH; level > PilotInfo.NO_MATCH; level--) {
            for (int i = 0; i < pilotInfos.size(); i++) {
                PilotInfo pi = (PilotInfo) pilotInfos.elementAt(i);
                if (pi.matchLevel(contentType) == level) {
                    found.addElement(pi);
                }
            }
        }
        if (found.isEmpty()) {
            // The shared empty array stands for "none", never null.
            return NO_PILOT_INFOS;
        }
        PilotInfo[] result = new PilotInfo[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * The first info that runs the language, or null.
     */
    public synchronized ScripterInfo getScripterInfo(String language) {
        for (int i = 0; i < scripterInfos.size(); i++) {
            ScripterInfo si = (ScripterInfo) scripterInfos.elementAt(i);
            if (si.isSupportedLanguage(language)) {
                return si;
            }
        }
        return null;
    }

    /**
     * True only when the best info for the type (taken from the loader when there is one) is of
     * the pilot's own class, so a pilot that takes any type is not kept for a type that has a
     * pilot of its own.
     */
    public boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType) {
        if (loader != null) {
            contentType = loader.getContentType();
        }
        PilotInfo[] infos = getPilotInfos(contentType);
        // Compares by class name, so a pilot loaded by another class loader under the same name
        // still counts.
        return infos.length > 0 && infos[0].className.equals(pilot.getClass().getName());
    }

    public synchronized Enumeration allPilotInfos() {
        // Enumerates a copy, so later adds and removes do not disturb the caller.
        return ((Vector) pilotInfos.clone()).elements();
    }

    public synchronized Enumeration allScripterInfos() {
        return ((Vector) scripterInfos.clone()).elements();
    }

    public synchronized void addPilotInfo(PilotInfo pi) {
        pilotInfos.addElement(pi);
    }

    public synchronized void removePilotInfo(PilotInfo pi) {
        pilotInfos.removeElement(pi);
    }

    public synchronized void addScripterInfo(ScripterInfo si) {
        scripterInfos.addElement(si);
    }

    public synchronized void removeScripterInfo(ScripterInfo si) {
        scripterInfos.removeElement(si);
    }
}
