package ice.storm;

import java.util.Enumeration;

/**
 * Makes the scripter that runs a script language.
 */
public interface ScripterFactory {

    /**
     * A new scripter for the language, or null.
     */
    Scripter createScripter(String language);

    /**
     * The info of the scripter for the language, or null.
     */
    ScripterInfo getScripterInfo(String language);

    /**
     * The ScripterInfos known to the factory.
     */
    Enumeration getAllScripterInfos();

    /**
     * Adds the info to those the factory knows.
     */
    void addScripterInfo(ScripterInfo si);

    /**
     * Removes the info from those the factory knows.
     */
    void removeScripterInfo(ScripterInfo si);
}
