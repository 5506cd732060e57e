/*
 * A bare Rhino object whose class name scripts see as Console; it carries no functions of its own.
 */
package app.bridge;

import org.mozilla.javascript.ScriptableObject;

/**
 * The scraper scope's console object; StreamScraper.installConsole puts log, warn and error on it.
 */
public final class ConsoleObject extends ScriptableObject {
    @Override
    public String getClassName() {
        return "Console";
    }
}
