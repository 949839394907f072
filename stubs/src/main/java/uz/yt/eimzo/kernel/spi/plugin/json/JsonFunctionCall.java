/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonFunctionCall {

    private String name;

    public String getName() {
        return name;
    }
}
