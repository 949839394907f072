/*
 * Stand-in for the kernel library, which no registry serves: the national algorithms that the real
 * one adds are served by no package, so this adds nothing to the provider.
 */
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YTProvider {

    public static void configure(BouncyCastleProvider provider) {
    }
}
