/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.json;

/** A failure reply that also names the exception. */
public class JsonRuntimeException extends JsonFailResponse {

    private final String exception;

    public JsonRuntimeException(String exceptionName, String message) {
        super(message);
        this.exception = exceptionName;
    }
}
