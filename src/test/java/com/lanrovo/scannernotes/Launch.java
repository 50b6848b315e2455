package com.lanrovo.scannernotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/*
 * The start, as Android does it, with Robolectric as the host: asks the package manager for the
 * app's launch intent, starts that activity, and prints what it loaded and the bridge the page can
 * call. Run with `mvn -q test -Dtest=Launch`; a plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        Object bridge = shadow.getJavascriptInterface("ScannerAndroid");
        TreeSet<String> calls = new TreeSet<>();
        for (Method m : bridge.getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) calls.add(m.getName());
        System.out.println("started " + launch.getComponent().flattenToShortString());
        System.out.println("loaded  " + shadow.getLastLoadedUrl());
        System.out.println("bridge  ScannerAndroid " + calls);
    }
}
