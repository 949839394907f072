/*
 * Runs a named-pipe server that answers JSON function calls by routing them to plugins loaded
 * through a shared plugin manager. main checks the version flag and startup properties, prepares
 * the security provider and the static PLUGIN_MANAGER, and then starts an NPServer whose handler
 * reads each message. The handler answers "version" and "apidoc" itself and gives every other call
 * to the plugins in order. An optional watcher thread ends the process when the parent closes
 * standard input.
 */
package uz.yt.browser.eimzo.namedpipe.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.browser.eimzo.namedpipe.common.MessageHandler;
import uz.yt.browser.eimzo.namedpipe.common.NPServer;
import uz.yt.eimzo.kernel.factory.SessionManagerFactory;
import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonVersionResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginHandler;
import uz.yt.eimzo.kernel.spi.plugin.manager.PluginManager;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * The version comes from the "version" resource bundle with "-SNAPSHOT" removed, so
     * "4.12-SNAPSHOT" becomes "4.12".
     */
    public static final String VERSION = bundle.getString("eimzo.version").replace("-SNAPSHOT", "");

    /**
     * Assigned once in main before the server is created; the message handler reads it for every
     * request.
     */
    public static PluginManager PLUGIN_MANAGER;
    public static Provider PROVIDER;

    public static void main(String[] args) {
        if (args.length == 1 && args[0].equals("-version")) {
            System.out.println(VERSION);
            return;
        }

        // When the parentCheck property is set, the watcher starts before anything else, so losing
        // the parent ends even a slow startup.
        if (System.getProperty("parentCheck") != null) {
            checkParent();
        }

        String pipeName = null;
        // A pipe name is required; without the pipeName property the process exits with status 1
        // and sets nothing up.
        if (System.getProperty("pipeName") != null) {
            pipeName = System.getProperty("pipeName");
        } else {
            System.exit(1);
        }

        // An already registered "BC" provider is reused; otherwise a new one is given both
        // YTProvider configurations before it is registered.
        PROVIDER = Security.getProvider("BC");

        if (PROVIDER == null) {
            BouncyCastleProvider bcp = new BouncyCastleProvider();
            YTProvider.configure(bcp);
            uz.yt.pkix.old.jcajce.provider.YTProvider.configure(bcp);
            Security.addProvider(bcp);
            PROVIDER = bcp;
        }
        SessionManager sessionManager = SessionManagerFactory.getSessionManager();
        PLUGIN_MANAGER = new PluginManager(
                PROVIDER,
                sessionManager,
                new Notifier() {
                    // Notifications from plugins are discarded, since this server has no user
                    // interface to show them.
                    @Override
                    public void send(String caption, String text, NotifyType type) {
                    }
                },
                new PluginHandler() {
                    @Override
                    public Plugin createInstance(
                            Class<? extends AbstractPlugin> pluginClass
                    ) throws InstantiationException, IllegalAccessException {
                        // Plugins are built reflectively, so each plugin class needs an accessible
                        // no-argument constructor.
                        return pluginClass.newInstance();
                    }
                }
        );

        NPServer npServer = null;

        try {
            npServer = new NPServer(
                    new MessageHandler() {
                        @Override
                        public String handle(String message) {
                            // HTML escaping is off, so characters such as < and = go into replies
                            // unescaped.
                            Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
                            JsonFunctionCall call = gson.fromJson(message, JsonFunctionCall.class);
                            if (call.getName().equals("version")) {
                                // The text before the first dot becomes the major part and the
                                // rest the minor part: "4.12" gives "4" and "12".
                                int doti = VERSION.indexOf(".");
                                JsonVersionResponse ver = new JsonVersionResponse(VERSION.substring(0, doti), VERSION.substring(doti + 1));
                                return gson.toJson(ver);
                            } else if (call.getName().equals("apidoc")) {
                                // Each plugin's API doc is joined with commas inside brackets: two
                                // plugins give "[A,B]" and none give "[]".
                                StringBuilder sb = new StringBuilder();
                                sb.append("[");
                                Iterator<Plugin> it = PLUGIN_MANAGER.getPlugins().iterator();
                                while (it.hasNext()) {
                                    Plugin plugin = it.next();
                                    sb.append(plugin.getApiDoc());
                                    if (it.hasNext()) {
                                        sb.append(",");
                                    }
                                }
                                sb.append("]");
                                return sb.toString();
                            } else {
                                // The first plugin that returns a non-null result answers the
                                // call. A FunctionException becomes a non-null error object, so it
                                // also stops the search at that plugin.
                                for (Plugin plugin : PLUGIN_MANAGER.getPlugins()) {
                                    Object o = null;
                                    try {
                                        o = plugin.process(message);
                                    } catch (FunctionException ex) {
                                        o = new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage());
                                    }

                                    if (o != null) {
                                        return gson.toJson(o);
                                    }
                                }
                                // This reply is sent only when no plugin claims the call.
                                JsonFailResponse fail = new JsonFailResponse("Функция не найдена");
                                return gson.toJson(fail);
                            }
                        }
                    },
                    pipeName
            );
            npServer.start();

        } catch (Throwable t) {
            // Startup failures are logged and shown in an error dialog with the exception's class
            // name and message.
            LOG.log(Level.SEVERE, null, t);
            JOptionPane.showMessageDialog(null, t.getClass().getSimpleName() + ": " + t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        } finally {
            // The finally block runs however start ends, so the server is stopped if it was
            // created and the process always exits with status 1 here.
            if (npServer != null) {
                npServer.stop();
            }
            System.exit(1);
        }
    }

    /**
     * A daemon-less background thread treats standard input as a lifeline to the parent process.
     */
    private static void checkParent() {
        final InputStream is = System.in;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buf = new byte[1];
                    int rd;
                    // Each byte the parent writes is only logged; the loop ends on end of stream,
                    // which happens when the parent closes the pipe or exits.
                    while ((rd = is.read(buf)) != -1) {
                        LOG.log(Level.FINE, "Parent process is alive {0}", rd);
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, null, t);
                }
                LOG.log(Level.FINE, "Parent process is died");
                // Exit status 0 tells apart a normal shutdown because the parent is gone from the
                // status 1 used by main.
                System.exit(0);
            }
        }, "ParentCheck");

        t.start();
    }
}
