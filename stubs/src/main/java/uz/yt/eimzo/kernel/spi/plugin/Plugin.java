/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin;

import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;

public interface Plugin {

    /** A JSON value, joined with the other plugins' into the "apidoc" array. */
    String getApiDoc();

    /** The reply object, or null when the call isn't this plugin's. */
    Object process(String message) throws FunctionException;
}
