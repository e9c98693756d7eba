package com.ralvera.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start: hosts the app under Robolectric the way Android does (the manifest's Application, then
 * its MAIN/LAUNCHER activity) and prints what the first screen shows, its views' ids and texts.
 * Run: mvn -q test -Dtest=AppStart [-Dwiper.server=http://127.0.0.1:PORT]
 */
public class AppStart {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Throwable {
        List<String> waiting = new ArrayList<>();
        for (String name : manifestEntryPoints()) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                waiting.add(name);
            }
        }
        if (!waiting.isEmpty()) {
            System.out.println("The start is waiting for these classes to join the build: " + waiting);
            return;
        }
        for (Failure failure : JUnitCore.runClasses(FirstScreen.class).getFailures()) {
            throw failure.getException();
        }
    }

    /** The manifest's application class (when it names one) and its launcher activity. */
    static List<String> manifestEntryPoints() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element manifest = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"))
                .getDocumentElement();
        String pkg = manifest.getAttribute("package");
        List<String> names = new ArrayList<>();
        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        String app = application.getAttributeNS(ANDROID, "name");
        if (!app.isEmpty()) {
            names.add(app.startsWith(".") ? pkg + app : app);
        }
        NodeList activities = application.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            if (activity.getElementsByTagName("category").getLength() > 0
                    && activity.getElementsByTagName("category").item(0).getAttributes()
                    .getNamedItemNS(ANDROID, "name").getNodeValue().equals("android.intent.category.LAUNCHER")) {
                String name = activity.getAttributeNS(ANDROID, "name");
                names.add(name.startsWith(".") ? pkg + name : name);
            }
        }
        return names;
    }

    /** Launches the launcher activity as Android does and follows the activities it starts. */
    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {
        @Test
        public void show() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            Activity activity = null;
            for (int hop = 0; intent != null && hop < 5; hop++) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                System.out.println("Activity: " + activity.getClass().getName());
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            if (activity != null) {
                print(activity.getWindow().getDecorView(), "");
            }
        }

        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String id = view.getId() == View.NO_ID ? "" : idName(view);
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (!id.isEmpty() || !text.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }

        private static String idName(View view) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return "#" + Integer.toHexString(view.getId());
            }
        }
    }
}
