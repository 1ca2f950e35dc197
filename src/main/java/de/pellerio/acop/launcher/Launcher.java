package de.pellerio.acop.launcher;

import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Starts the applications. {@link #launch(Class, String[], boolean, boolean)} creates the
 * application's window with its arguments, sets what closing it does and shows it.
 */
public final class Launcher {

    private Launcher() {
    }

    /**
     * Launches an application from another one: closing its window hides it, so the caller can
     * show it again.
     * 
     * @see #launch(Class, String[], boolean, boolean)
     */
    public static Object launch(Class<?> app, String[] args) {
        return launch(app, args, false, false);
    }

    /**
     * Launches an application whose window ends the program when it is closed (exitOnClose), or is
     * disposed.
     * 
     * @see #launch(Class, String[], boolean, boolean)
     */
    public static Object launch(Class<?> app, String[] args, boolean exitOnClose) {
        return launch(app, args, exitOnClose, true);
    }

    /**
     * Creates the application with the constructor that takes the program arguments (String[]), or
     * with its no-argument constructor. When it is a window, closing it ends the program
     * (exitOnClose), disposes the window (disposeOnClose) or hides it; a window that has no size
     * yet is packed, and it is centred on the screen and shown. Runs on the event dispatch thread,
     * waiting for it when called from another thread.
     * 
     * @param app the application class
     * @param args the program arguments, handed to the constructor
     * @param exitOnClose true to end the program when the window is closed
     * @param disposeOnClose true to dispose the window when it is closed and exitOnClose is false
     * @return the created application
     * @throws IllegalArgumentException when the class has neither constructor or creating it fails
     */
    public static Object launch(final Class<?> app, final String[] args, final boolean exitOnClose, final boolean disposeOnClose) {
        if (!SwingUtilities.isEventDispatchThread()) {
            final Object[] result = new Object[1];
            try {
                SwingUtilities.invokeAndWait(() -> result[0] = launch(app, args, exitOnClose, disposeOnClose));
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalArgumentException("Cannot launch " + app.getName(), e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while launching " + app.getName(), e);
            }
            return result[0];
        }

        Object instance = create(app, args);
        if (instance instanceof Window) {
            Window window = (Window) instance;
            int operation = exitOnClose ? WindowConstants.EXIT_ON_CLOSE : disposeOnClose ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE;
            if (window instanceof JFrame) {
                ((JFrame) window).setDefaultCloseOperation(operation);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setDefaultCloseOperation(operation == WindowConstants.EXIT_ON_CLOSE ? WindowConstants.DISPOSE_ON_CLOSE : operation);
            }
            if (window.getWidth() <= 0 || window.getHeight() <= 0) {
                window.pack();
            }
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        }
        return instance;
    }

    private static Object create(Class<?> app, String[] args) {
        try {
            Constructor<?> constructor;
            try {
                constructor = app.getConstructor(String[].class);
            } catch (NoSuchMethodException e) {
                return app.getConstructor().newInstance();
            }
            return constructor.newInstance((Object) (args == null ? new String[0] : args));
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot launch " + app.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot launch " + app.getName() + ": " + e, e);
        }
    }

    /**
     * Starts a web start application.
     * 
     * @see #runWebstartApplication(String, String[], boolean)
     */
    public static void runWebstartApplication(String application, boolean waitFor) throws IOException, InterruptedException {
        runWebstartApplication(application, new String[0], waitFor);
    }

    /**
     * Starts a web start application. When the name is a class of this program, it is launched here
     * like {@link #launch(Class, String[], boolean)}, without ending the program when it is closed;
     * the arguments lose the double quotes a shell would have removed. Otherwise the name is the
     * URL of a JNLP file, given with the arguments to the web start launcher (the command "javaws",
     * or the one the system property "javaws" names).
     * 
     * @param application a class name, or a JNLP URL
     * @param args the arguments of the application
     * @param waitFor true to wait until the started launcher ends
     * @throws IOException when the web start launcher cannot be started
     * @throws InterruptedException when interrupted while waiting
     */
    public static void runWebstartApplication(String application, String[] args, boolean waitFor) throws IOException, InterruptedException {
        if (application == null || application.isEmpty()) {
            throw new IOException("No application to start");
        }
        Class<?> app = null;
        if (!application.contains("/") && !application.endsWith(".jnlp")) {
            try {
                app = Class.forName(application);
            } catch (ClassNotFoundException e) {
                // not a class of this program: a web start URL
            }
        }
        if (app != null) {
            String[] appArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                appArgs[i] = args[i].replace("\"", "");
            }
            launch(app, appArgs, false);
            return;
        }
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("javaws", "javaws"));
        command.add(application);
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (waitFor) {
            process.waitFor();
        }
    }
}
