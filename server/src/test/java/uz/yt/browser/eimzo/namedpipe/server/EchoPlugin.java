/*
 * Test plugin behind ApplicationTest's expected replies: its API doc is a one-field JSON object,
 * and process reads only the call's name. It answers "echo" with the request text, throws
 * FunctionException("failed") for "fail", and returns null for any other name so the call isn't
 * treated as its own.
 */
package uz.yt.browser.eimzo.namedpipe.server;

import com.google.gson.Gson;

import java.util.Collections;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;

/** A plugin as a deployer lists one: answers "echo", fails "fail", leaves the rest. */
public class EchoPlugin extends AbstractPlugin {

    @Override
    public String getApiDoc() {
        return "{\"name\":\"echo\"}";
    }

    @Override
    public Object process(String message) throws FunctionException {
        String name = new Gson().fromJson(message, JsonFunctionCall.class).getName();
        if (name.equals("fail")) {
            throw new FunctionException("failed");
        }
        return name.equals("echo") ? Collections.singletonMap("echoed", message) : null;
    }
}
