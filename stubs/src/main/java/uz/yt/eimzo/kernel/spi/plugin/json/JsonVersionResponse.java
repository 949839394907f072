/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonVersionResponse {

    private final String major;
    private final String minor;

    public JsonVersionResponse(String major, String minor) {
        this.major = major;
        this.minor = minor;
    }
}
