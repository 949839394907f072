/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin;

/** The class that plugins extend; PluginManager finds them listed as services of this type. */
public abstract class AbstractPlugin implements Plugin {
}
