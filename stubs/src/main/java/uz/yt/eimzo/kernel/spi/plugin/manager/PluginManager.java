/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.spi.plugin.manager;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;

/**
 * Loads the plugins listed, one class name a line, in the META-INF/services/
 * uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin resources on the class path, in the listed order.
 */
public class PluginManager {

    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());

    private final List<Plugin> plugins = new ArrayList<Plugin>();

    public PluginManager(Provider provider, SessionManager sessionManager, Notifier notifier, PluginHandler handler) {
        Iterator<ServiceLoader.Provider<AbstractPlugin>> it = ServiceLoader.load(AbstractPlugin.class).stream().iterator();
        while (it.hasNext()) {
            Class<? extends AbstractPlugin> pluginClass = it.next().type();
            try {
                plugins.add(handler.createInstance(pluginClass));
            } catch (ReflectiveOperationException ex) {
                LOG.log(Level.SEVERE, "Plugin not loaded: " + pluginClass.getName(), ex);
            }
        }
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
