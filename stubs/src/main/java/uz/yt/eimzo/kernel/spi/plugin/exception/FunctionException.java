/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.exception;

public class FunctionException extends Exception {

    public FunctionException(String message) {
        super(message);
    }
}
