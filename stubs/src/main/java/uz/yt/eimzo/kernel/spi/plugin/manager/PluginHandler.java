/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.manager;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

public interface PluginHandler {

    Plugin createInstance(Class<? extends AbstractPlugin> pluginClass) throws InstantiationException, IllegalAccessException;
}
