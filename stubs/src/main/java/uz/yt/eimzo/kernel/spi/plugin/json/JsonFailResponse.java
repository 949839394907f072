/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.json;

/** Written as {"success": false, "reason": ...}, like the failure reply of NPServer. */
public class JsonFailResponse {

    private final boolean success = false;
    private final String reason;

    public JsonFailResponse(String reason) {
        this.reason = reason;
    }
}
