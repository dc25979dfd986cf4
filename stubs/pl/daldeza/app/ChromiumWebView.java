// Stand-in for the Chromium WebView, which can't run here: hands androidx.webkit its glue, plays SnajperMarketMessages.postMessage.
package pl.daldeza.app;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    @RealObject private WebView view;
    private String[] origins = {};
    private InvocationHandler listener;

    /**
     * This stub returns its own test class loader, unlike Android, which returns the loader of the
     * WebView package's internal classes.
     */
    @Implementation protected static ClassLoader getWebViewClassLoader() { return ChromiumWebView.class.getClassLoader(); }

    public void listen(String[] origins, InvocationHandler listener) { this.origins = origins; this.listener = listener; }

    public void postMessage(String origin, String data) {
        if (listener == null || !Arrays.asList(origins).contains(origin)) return;
        InvocationHandler message = (proxy, method, args) -> method.getName().equals("getData") ? data : new InvocationHandler[0];
        InvocationHandler reply = (proxy, method, args) -> ((Callable<?>) args[0]).call();
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
            .onPostMessage(view, message, Uri.parse(origin), true, reply);
    }
}
