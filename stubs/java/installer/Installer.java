// Stand-in for InstallAnywhere itself: a short runner that plays the installer for this project's
// custom code. It reads the variables, runs the named actions and rules in order, shows the named
// panels in gui mode, and prints the variables at the end.
//
//   installer.Installer [-i silent|gui] [-u] [-f response.properties] [NAME=value ...] Class ...
package installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.RuleProxy;
import com.zerog.ia.api.pub.StubProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Installer {

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Runs the sequence and returns the exit status. */
    public static int run(String[] args) throws Exception {
        boolean silent = false;
        boolean uninstall = false;
        Map<String, Object> variables = new HashMap<String, Object>();
        List<String> classes = new ArrayList<String>();
        StubProxy.VARIABLES.put("INSTALLER_LAUNCH_DIR", System.getProperty("user.dir"));
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-i")) {
                silent = args[++i].equalsIgnoreCase("silent");
            } else if (args[i].equals("-u")) {
                uninstall = true;
            } else if (args[i].equals("-f")) {
                Properties response = new Properties();
                try (InputStream in = new FileInputStream(args[++i])) {
                    response.load(in);
                }
                for (String name : response.stringPropertyNames()) {
                    variables.put(name, response.getProperty(name));
                }
            } else if (args[i].contains("=")) {
                variables.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                classes.add(args[i]);
            }
        }
        StubProxy.VARIABLES.put("INSTALLER_UI", silent ? "SILENT" : "GUI");
        StubProxy.VARIABLES.putAll(variables);

        List<Object> steps = new ArrayList<Object>();
        for (String name : classes) {
            steps.add(Class.forName(name.contains(".") ? name : "unnamed." + name).getDeclaredConstructor().newInstance());
        }

        int status = 0;
        Window window = null;
        Deque<Integer> shown = new ArrayDeque<Integer>();
        for (int i = 0; i < steps.size();) {
            Object step = steps.get(i);
            String name = step.getClass().getSimpleName();
            if (step instanceof CustomCodeAction) {
                CustomCodeAction action = (CustomCodeAction) step;
                try {
                    if (uninstall) {
                        System.out.println(name + ": " + action.getUninstallStatusMessage());
                        action.uninstall(new UninstallerProxy());
                    } else {
                        System.out.println(name + ": " + action.getInstallStatusMessage());
                        InstallerProxy ip = new InstallerProxy();
                        action.install(ip);
                        if (ip.getAbortCode() != null) {
                            status = ip.getAbortCode();
                            break;
                        }
                    }
                } catch (InstallException e) {
                    System.out.println(e.getMessage());
                    status = 1;
                    // Any InstallException, a FatalInstallException or not, stops the run here
                    // with status 1, while InstallAnywhere logs a plain InstallException and goes
                    // on, ending the installation only on a FatalInstallException.
                    break;
                }
            } else if (step instanceof CustomCodeRule) {
                set(step, CustomCodeRule.class, "ruleProxy", new RuleProxy());
                // The rule's result is only printed, and every later step runs whatever it
                // returns; in InstallAnywhere a rule decides whether the action or panel it
                // belongs to runs at all.
                System.out.println(name + ": " + ((CustomCodeRule) step).evaluateRule());
            } else if (step instanceof CustomCodePanel && !silent) {
                final CustomCodePanel panel = (CustomCodePanel) step;
                if (window == null) {
                    window = onEdt(new Callable<Window>() {
                        public Window call() {
                            return new Window();
                        }
                    });
                    StubProxy.SERVICES.put(GUIAccess.class, window);
                }
                onEdt(new Callable<CustomCodePanel>() {
                    public CustomCodePanel call() throws Exception {
                        return setUp(panel);
                    }
                });
                System.out.println(name + ": shown");
                String click = window.show(panel, !shown.isEmpty());
                if (click.equals("previous")) {
                    i = shown.isEmpty() ? i : shown.pop();
                    continue;
                } else if (click.equals("cancel")) {
                    status = 1;
                    break;
                }
                shown.push(i);
            }
            i++;
        }
        if (window != null) {
            window.frame.dispose();
        }

        StubProxy proxy = new StubProxy();
        for (Map.Entry<String, Object> variable : new TreeMap<String, Object>(StubProxy.VARIABLES).entrySet()) {
            System.out.println(variable.getKey() + "=" + proxy.substitute(String.valueOf(variable.getValue())));
        }
        return status;
    }

    /** Hands the panel its proxy and builds it, as the installer does before showing it. */
    public static CustomCodePanel setUp(CustomCodePanel panel) throws Exception {
        CustomCodePanelProxy proxy = new CustomCodePanelProxy();
        set(panel, CustomCodePanel.class, "customCodePanelProxy", proxy);
        panel.setupUI(proxy);
        return panel;
    }

    private static void set(Object target, Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    /** The installer window: the panel above, Previous and Next below. */
    static class Window implements GUIAccess {
        final JFrame frame = new JFrame();
        final JButton previous = new JButton("Previous");
        final JButton next = new JButton("Next");
        final BlockingQueue<String> clicks = new LinkedBlockingQueue<String>();

        Window() {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(previous);
            buttons.add(next);
            frame.add(buttons, BorderLayout.SOUTH);
            previous.addActionListener(e -> clicks.add("previous"));
            next.addActionListener(e -> clicks.add("next"));
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    clicks.add("cancel");
                }
            });
            frame.setSize(700, 520);
        }

        @Override
        public void setPreviousButtonEnabled(boolean enabled) {
            previous.setEnabled(enabled);
        }

        /** Shows the panel until Next is accepted by okToContinue, or Previous or close is clicked. */
        String show(final CustomCodePanel panel, final boolean canGoBack) throws Exception {
            onEdt(new Callable<Void>() {
                public Void call() {
                    BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
                    if (layout.getLayoutComponent(BorderLayout.CENTER) != null) {
                        frame.remove(layout.getLayoutComponent(BorderLayout.CENTER));
                    }
                    frame.add(panel, BorderLayout.CENTER);
                    frame.setTitle(panel.getTitle());
                    previous.setEnabled(canGoBack);
                    frame.setVisible(true);
                    frame.validate();
                    frame.repaint();
                    panel.panelIsDisplayed();
                    return null;
                }
            });
            while (true) {
                String click = clicks.take();
                boolean ok = !click.equals("next") || onEdt(new Callable<Boolean>() {
                    public Boolean call() {
                        return panel.okToContinue();
                    }
                });
                if (ok) {
                    return click;
                }
            }
        }
    }
}
