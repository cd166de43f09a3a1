/*
 * Boots and tears down a service runtime. buildRuntime parses an XML configuration and checks a
 * license file. It then builds a URLClassLoader over the deploy jars (plus client libs when a
 * client section exists) and registers configured service classes into a Spring
 * GenericApplicationContext behind the "local" route frame. After that it starts the configured
 * network listeners, each kept in disposableServers so shutdown can stop them before closing the
 * context and every registered frame's context. main either starts a runtime or sends a shutdown
 * command to a running one over its manage port.
 */
package com.mivolix.cap.runtime;

import com.mivolix.cap.runtime.classloader.ClassLoaderListener;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ServicesEntry;
import com.mivolix.cap.runtime.io.CommandConnector;
import com.mivolix.cap.runtime.io.HeartbeatCommand;
import com.mivolix.cap.runtime.io.ServerManager;
import com.mivolix.cap.runtime.io.http.adapter.IHttpServletContainer;
import com.mivolix.cap.runtime.io.http.adapter.JettyAdapter;
import com.mivolix.cap.runtime.io.mina.JsonMinaServer;
import com.mivolix.cap.runtime.license.License;
import com.mivolix.cap.runtime.license.LicenseChecker;
import com.mivolix.cap.runtime.license.LicenseException;
import com.mivolix.cap.runtime.spring.ServiceRegister;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.util.IDisposable;
import com.mivolix.cap.runtime.util.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dreamwork.config.ConfigParseException;
import org.dreamwork.util.FileInfo;
import org.dreamwork.util.StringUtil;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

public class CapRuntime implements IDisposable {
    /**
     * System property naming the configuration file; getConfigFile checks it first, both for
     * buildRuntime (when no file or URL was set) and for the static stop command.
     */
    private static final String PROPERTY_NAME = "com.mivolix.cap.client.configure";
    private GenericApplicationContext context;
    private CapConfig configure;
    private String sessionId; // session id
    private License license;
    private ServiceRouteFrame local;
    private String localIp;
    private int classLoaderPort;
    private ClassLoader loader; // class loader
    private File configFile; // cap configure file
    private URL  configURL;
    private ConfigurableListableBeanFactory rootFactory;
    private ServletContext servletContext;
    /**
     * Every listener started by buildRuntime is added here so shutdown can dispose it; a HashSet,
     * so disposal order is not start order.
     */
    private Set<IDisposable> disposableServers = new HashSet<IDisposable> ();

    private Logger logger;

    private static CapRuntime INSTANCE;
    /**
     * Throws IllegalAccessError, an Error rather than an exception, when no CapRuntime has been
     * constructed yet.
     */
    public static CapRuntime getInstance () {
        if (INSTANCE == null) throw new IllegalAccessError ("CAP Runtime has not initial!");
        return INSTANCE;
    }
    public CapRuntime () {
        // Each construction replaces the shared instance, so getInstance returns the most recently
        // created runtime.
        INSTANCE = this;
        context  = new GenericApplicationContext ();
    }

    /**
     * Wrapping a caller's factory means the service beans registered by scan land in that factory.
     */
    public CapRuntime (DefaultListableBeanFactory factory) {
        INSTANCE = this;
        context  = new GenericApplicationContext (factory);
    }

    public ClassLoader getClassLoader () {
        return loader;
    }

    public void setConfigFile (File configFile) {
        this.configFile = configFile;
    }

    public void setConfigURL (URL configURL) {
        this.configURL = configURL;
    }

    public void setServletContext (ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletContext getServletContext () {
        return this.servletContext;
    }

    public String getLocalIp () {
        return localIp;
    }

    public int getClassLoaderPort () {
        return classLoaderPort;
    }

    /**
     * Call before buildRuntime: a "servletContext" bean overrides any earlier setServletContext,
     * and a non-null servletContext makes buildRuntime skip the embedded Jetty server.
     */
    public void setRootFactory (ConfigurableListableBeanFactory rootFactory) {
        this.rootFactory = rootFactory;
        if (rootFactory.containsBean ("servletContext")) {
            this.servletContext = (ServletContext) rootFactory.getBean ("servletContext");
        }
    }

    public ConfigurableListableBeanFactory getRootFactory () {
        return this.rootFactory;
    }

    public License getLicense () {
        return license;
    }

    /**
     * Order matters: initLog4j assigns logger, which later steps use; the license path comes from
     * the parsed configuration; the class loader must exist before scan and Jetty use it.
     * LicenseException is rethrown unchanged, while any other failure disposes what started and
     * becomes an IllegalStateException whose cause is only logged.
     */
    public void buildRuntime () throws IOException, LicenseException {
        try {
            initLog4j ();
            configure = getConfigure ();
            configure.parse ();
            sessionId = configure.getString("id");

            // 检查证书
            checkLicense ();

            // 构建运行期环境 , 生成 classloader
            boolean hasClient = buildRuntimeEnv ();

            // 找出测试本机的 RMI 地址
            determineLocalAddress ();

            // 构建上下文Context
            if (configure.getValue ("services") != null) {
                // The local frame and service scan exist only when a "services" section is
                // configured; scan registers into this frame's context.
                this.local = buildLocalFrame ();

                // 扫描classpath,找出可用的service
                scan ();
            }

            // Optional listener serving classes over the network; its port is kept so
            // getClassLoaderPort can report it.
            if (configure.hasEntry ("io.local.class-loader-port")) {
                int port = configure.getInt ("io.local.class-loader-port");
                ClassLoaderListener listener = new ClassLoaderListener (port);
                listener.start ();
                classLoaderPort = port;
                this.disposableServers.add (listener);

                logger.info ("Network class loader listener on port:" + port);
            }

            // 联网用的heartbeat线程
            CommandConnector connector = new CommandConnector ();
            logger.info ("Starting Heartbeat Thread ...");
            // The heartbeat connector starts on every build, whatever the configuration holds.
            connector.start ();

            disposableServers.add (connector);

            // The client's main runs on its own thread, so the servers below still start while it
            // runs.
            if (hasClient) {
                // 开始执行
                executeClientApplication ();
            }

            // 注册远程服务接口
            if (configure.hasEntry ("io.local.protocol.raw.port")) {
                int port = configure.getInt ("io.local.protocol.raw.port");

                JsonMinaServer server = new JsonMinaServer (port);
                server.start ();

                disposableServers.add (server);
            } else {
                logger.info ("RAW Network service not support");
            }

            // With a servlet context the hosting web container serves HTTP, so the embedded Jetty
            // server is not started.
            if (servletContext == null) { // if not run in web application
                if (configure.hasEntry ("io.local.protocol.http.port")) {
                    int port = configure.getInt ("io.local.protocol.http.port");

                    // Jetty's home is ".cap-runtime" under the working directory, and its web.xml
                    // is read from the classpath.
                    String jettyHomePath = System.getProperty ("user.dir") + "/.cap-runtime";
                    URL webxml = getClass ().getResource ("/com/mivolix/cap/runtime/io/http/web.xml");

                    IHttpServletContainer server = new JettyAdapter (loader,
                            "CAP-Http-SERVICE", port, jettyHomePath, webxml
                    );

                    server.start ();
                    disposableServers.add (server);
                } else {
                    logger.info ("HTTP Service not support");
                }
            }

            // 监听管理端口
            listenManagePort ();
        } catch (LicenseException ex) {
            if (logger != null) {
                logger.fatal (ex.getMessage (), ex);
            }
            throw ex;
        } catch (Exception ex) {
            // logger is still null when initLog4j itself failed, for example on an unreadable
            // log4j properties file.
            if (logger != null) {
                logger.error (ex.getMessage (), ex);
            }
            // dispose runs shutdown, which also closes the application context.
            dispose (); // the servers that did start stop again
            throw new IllegalStateException ("Can't build CAP Configure");
        }
    }

    /**
     * Precedence is an explicit file, then a URL, then the system property or default path lookup.
     */
    private CapConfig getConfigure () throws IOException {
        if (configFile != null) {
            return new CapConfig (configFile);
        } else if (configURL != null) {
            return new CapConfig (configURL);
        } else {
            return new CapConfig (getConfigFile ());
        }
    }

    private void determineLocalAddress () throws UnknownHostException {
        logger.debug ("Determining rmi address...");
        String rmi_address = null;
        try {
            // A missing "io.local.ip" entry raises ConfigParseException and, like a blank value,
            // falls back to Utilities.determineRmiAddress.
            rmi_address = configure.getString ("io.local.ip");
        } catch (ConfigParseException ex) {
            // ignore
        }
        if (!StringUtils.hasText (rmi_address)) {
            rmi_address = Utilities.determineRmiAddress ();
        }

        logger.debug ("use " + rmi_address + " as rmi address");
        // java.rmi.server.hostname is the standard property RMI uses as the host written into
        // exported stubs.
        System.setProperty ("java.rmi.server.hostname", rmi_address);
        localIp = rmi_address;
    }

    // 检查证书是否有效
    private void checkLicense () throws IOException {
        // The license path comes from "license.file"; a missing file fails the build with
        // LicenseException before the checker runs.
        String file = configure.getString ("license.file");
        if (!FileInfo.exists (file)) {
            throw new LicenseException ("Can't find CAP license file");
        }
        LicenseChecker checker = new LicenseChecker (file);
        license = checker.check ();

        // Negative compareTo means the expiry instant is before now, so a license expiring later
        // today still passes.
        if (license.getExpire ().compareTo (new Date ()) < 0) {
            System.err.println ("****** FATAL : License expired! ******");
            throw new LicenseException ("License expired!");
        }

        showLicense ();
    }

    // 生成Class Loader,以不同的JAR分割运行程序
    private boolean buildRuntimeEnv () throws MalformedURLException {
        boolean hasClient;
        try {
            // A "client" section selects the client class path; a parse error there is printed and
            // treated as no client.
            hasClient = configure.getValue ("client") != null;
        } catch (ConfigParseException ex) {
            ex.printStackTrace ();
            hasClient = false;
        }
        if (hasClient) { // 执行客户端程序 , 生成CLASSLOADER
            buildClientApplicationClassPath ();
        } else {
            // Deploy jars are searched after the runtime's own class loader, per URLClassLoader's
            // parent-first delegation.
            loader = new URLClassLoader (findDeployApplications (), getClass ().getClassLoader ());
        }
        // The context resolves bean classes through this loader, so scanned services may come from
        // deploy jars.
        context.setClassLoader (loader);

        return hasClient;
    }

    // 找出当前系统配置用类文件路径
    private static File getConfigFile () throws IOException {
        // The property value is trimmed and must name an existing file; otherwise
        // ../conf/cap-runtime.xml relative to the working directory is tried, and failing both an
        // IllegalAccessError is thrown.
        String file = System.getProperty (PROPERTY_NAME);
        if (!StringUtil.isEmpty (file) && FileInfo.exists (file.trim ())) {
            return new File (file.trim ()).getCanonicalFile ();
        } else {
            if (FileInfo.exists ("../conf/cap-runtime.xml")) {
                return new File ("../conf/cap-runtime.xml").getCanonicalFile ();
            }
        }
        throw new IllegalAccessError ("Can't find CAP configure file");
    }

    private void scan () throws Exception {
        // Each entry is a map: node.type "package" means "name" lists packages, any other type
        // means "name" is one class to load and register.
        ServicesEntry entry = (ServicesEntry) configure.getValue ("services");
        if (entry == null) return; // no service

        ServiceRegister register = new ServiceRegister (context.getDefaultListableBeanFactory ());
        register.setClassLoader (loader);
        register.setFrame (local);
        for (Map<String, Object> map : entry.getData ()) {
            String type = (String) map.get ("node.type");
            if ("package".equals (type)) {
                String packages = (String) map.get ("name");
                // Separators are comma, pipe or whitespace, one character each: "a.b, c.d" splits
                // into "a.b", "" and "c.d", and processPackage ignores the empty piece.
                String []array = packages.split ("[,\\|\\s]");
                if (array != null && array.length > 0) {
                    for (String part : array) {
                        processPackage (register, part.trim ());
                    }
                }
                continue;
            }

            String clazz = (String) map.get ("name");
            register.registerService (loader.loadClass (clazz));
        }

        // Refresh comes once, after every service is registered; GenericApplicationContext refuses
        // a second refresh.
        context.refresh ();
    }

    /**
     * Finds every classpath location of the package through loader.getResources. Directories
     * contribute only their direct .class files, while jars contribute every entry whose name
     * starts with the package path.
     */
    private void processPackage (ServiceRegister register, String pkg) throws Exception {
        if (!StringUtils.hasText (pkg)) return;
        String path = pkg.replace ('.', '/');

        Enumeration<URL> enumer = loader.getResources (path);
        while (enumer.hasMoreElements ()) {
            URL url = enumer.nextElement ();
            String protocol = url.getProtocol ();
            if ("file".equalsIgnoreCase (protocol)) {
                String filePath = url.toURI ().getPath ();
                File dir = new File (filePath);
                File []files = dir.listFiles ();
                for (File file : files) {
                    if (!file.isDirectory () && file.getName ().endsWith (".class")) {
                        String name = file.getName (); // 'Test.class'
                        // 截取类名
                        String className = name.substring (0, name.lastIndexOf ('.'));
                        Class<?> clazz = loader.loadClass (pkg + '.' + className);
                        logger.debug ("preparing to load class " + clazz.getName () + " ... ");
                        register.registerService (clazz);
                    }
                }
            } else if ("jar".equalsIgnoreCase (protocol)) {
                JarFile jarFile = ((JarURLConnection) url.openConnection ()).getJarFile ();
                Enumeration<JarEntry> entries = jarFile.entries ();
                while (entries.hasMoreElements ()) {
                    JarEntry entry = entries.nextElement ();
                    String name = entry.getName ();
                    // Drops a leading slash so the prefix test below compares against "com/x/..."
                    // form.
                    if (name.charAt (0) == '/') { // 去掉目录前面的 '/'
                        name = name.substring (1);
                    }
                    if (name.startsWith (path)) { // 如果以指定的 packageName 开头
                        if (name.endsWith (".class")) {
                            // Strips the six characters of ".class" and turns slashes into dots:
                            // "com/x/Foo.class" becomes "com.x.Foo".
                            name = name.substring (0, name.length () - 6);
                            name = name.replace ('/', '.');

                            logger.debug ("preparing to load class " + name);
                            register.registerService (loader.loadClass (name));
                        }
                    }
                }
            }
        }
    }

    // 本机演算 ServiceRouteFrame
    private ServiceRouteFrame buildLocalFrame () {
        // Registers under namespace "local"; CapServices.lookupService maps a null namespace to
        // "local", so these services resolve through this frame.
        ServiceRouterFrameRepository repo = ServiceRouterFrameRepository.INSTANCE;
        ServiceRouteFrame frame = new ServiceRouteFrame ();
        frame.setNamespace ("local");
        frame.setHost ("localhost");
        frame.setContext (context);
        repo.register (frame);
        return frame;
    }

    // 找出jar包根目录下 deploy 文件夹内的Jar包(以便动态设置class loader)
    private URL[] findDeployApplications () throws MalformedURLException {
        // The path is relative to the working directory; only files ending in .jar or .zip (any
        // case) are used, and with no directory the empty array leaves a loader that only
        // delegates to its parent.
        File dir = new File ("../deploy/");
        if (dir.exists ()) {
            File []files = dir.listFiles (new FileFilter () {
                public boolean accept (File pathname) {
                    String name = pathname.getName ().toLowerCase ();
                    return name.endsWith (".jar") || name.endsWith (".zip");
                }
            });

            URL []urls = new URL [files.length];
            for (int i = 0, len = files.length; i < len; i ++) {
                urls[i] = files [i].toURI ().toURL ();
            }
            return urls;
        } else {
            return new URL [0];
        }
    }

    // 将程序引用用的外部JAR设置为当前(动态生成的)类加载器
    private void buildClientApplicationClassPath () throws MalformedURLException {
        // get jar file in deploy path
        URL []jars = findDeployApplications ();

        // user defined jar file
        URL []urls = (URL[]) configure.getValue ("client.libs");

        // append user defined jar to array
        URL []all = new URL [jars.length + urls.length];
        // Deploy jars come first, then client.libs, so a class found in both resolves from the
        // deploy copy as URLClassLoader searches URLs in order.
        System.arraycopy (jars, 0, all, 0, jars.length);
        System.arraycopy (urls, 0, all, jars.length, urls.length);
        loader = new URLClassLoader (all, getClass ().getClassLoader ());
    }

    private void executeClientApplication () throws MalformedURLException {
        // Calls the configured client class's static main(String[]) with an empty argument array;
        // any failure is wrapped in a RuntimeException that ends only this thread.
        new Thread () {
            public void run () {
                try {
                    String []args = new String[0];
                    Class<?> clazz = loader.loadClass (configure.getString ("client.class"));
                    // The parameter type is String[].class so getMethod matches the standard main
                    // signature; invoke receives a null target because main is static.
                    Class<?>[] types = new Class<?>[]{args.getClass ()};
                    Object []params = new Object[]{args};
                    Method m = clazz.getMethod ("main", types);
                    m.invoke (null, params);
                } catch (Exception ex) {
                    throw new RuntimeException (ex);
                }
            }
        }.start ();

    }

    private void showLicense () {
        if (license == null) return;

        SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
        System.out.printf ("*****************************************************************%n");
        System.out.printf ("* CAP SOFTWARE ACME INC. U.S.A%n");
        System.out.printf ("* (c)2010 - 2011 All Rights Reserved%n");
        System.out.printf ("* License to: %s%n", license.getLicenseTo ());
        System.out.printf ("* Expired   : %s%n", format.format (license.getExpire ()));
        System.out.printf ("*****************************************************************%n");
    }

    private void initLog4j () throws IOException {
        // Custom configuration only when the "log4j.properties" system property is set; otherwise
        // log4j's default initialization applies.
        String log4j_config = System.getProperty ("log4j.properties");
        if (StringUtils.hasText (log4j_config)) {
            File file = new File (log4j_config);
            Properties newProperties = new Properties ();
            InputStream in = new FileInputStream (file);

            try {
                newProperties.load (in);
            } finally {
                in.close ();
            }

            // The R1 appender's log file directory is created beforehand so the file appender can
            // open its file.
            String file_name = newProperties.getProperty ("log4j.appender.R1.File");
            if (StringUtils.hasText (file_name)) {
                File log_dir = new File (file_name).getParentFile ();
                if (log_dir != null && !log_dir.exists ()) {
                    // mkdir creates only the last directory level; a missing grandparent makes it
                    // fail and throws IOException.
                    boolean ret = log_dir.mkdir ();
                    if (!ret) throw new IOException ("Can't create directory: " + log_dir.getCanonicalPath ());
                }
            }

            PropertyConfigurator.configure (file.toURI ().toURL ());
        }
        logger = Logger.getLogger (CapRuntime.class);
    }

    private void listenManagePort () {
        // The manage port is optional; stop connects to this same configured port to request
        // shutdown.
        if (!configure.hasEntry ("io.local.manage-port")) return;
        int port = configure.getInt ("io.local.manage-port");
        ServerManager manager = new ServerManager (port, this);
        manager.start ();

        disposableServers.add (manager);
    }

    /**
     * Servers stop first, then this context, then every frame in the shared repository, which
     * includes the "local" frame built around this same context.
     */
    public void shutdown () throws Exception {
        for (IDisposable disposable : disposableServers) {
            disposable.dispose ();
        }

        if (context != null) {
            context.close ();
            context.destroy ();
        }

        for (ServiceRouteFrame frame : ServiceRouterFrameRepository.INSTANCE.getContext ().values ()) {
            if (frame.getContext () != null) {
                frame.getContext ().destroy ();
                logger.info ("Namespace [" + frame.getNamespace () + "] shutdown.");
            }
        }
    }

    public String getSessionId () {
        return sessionId;
    }

    public void setSessionId (String sessionId) {
        this.sessionId = sessionId;
    }

    private static void usage () {
        System.out.println ("java com.mivolix.cap.runtime.CapRuntime [{start|shutdown}]");
    }

    /**
     * Runs in a separate process: it always locates the configuration through getConfigFile,
     * connects to localhost on the manage port and writes the single shutdown command int.
     */
    private static void stop () throws IOException, SAXException {
        CapConfig config = new CapConfig (getConfigFile ());
        config.parse ();
        Socket socket = new Socket ("localhost", config.getInt ("io.local.manage-port"));
        OutputStream out = socket.getOutputStream ();
        try {
            DataOutputStream dos = new DataOutputStream (out);
            dos.writeInt (HeartbeatCommand.CMD_SHUTDOWN);
            dos.flush ();
            out.flush ();
        } finally {
            if (out != null) out.close ();
            socket.close ();
        }
    }

    /**
     * No argument or "start" builds the runtime, "shutdown" sends the stop command, anything else
     * prints usage and exits with status 0.
     */
    public static void main (String []args) throws Exception {
        CapRuntime runtime = new CapRuntime ();
        int command = -1;
        if (args.length > 0) {
            if ("shutdown".equalsIgnoreCase (args[0])) {
                command = HeartbeatCommand.CMD_SHUTDOWN;
            } else if ("start".equalsIgnoreCase (args[0])) {
                command = HeartbeatCommand.CMD_START;
            } else {
                usage ();
                System.exit (0);
            }
        } else {
            command = HeartbeatCommand.CMD_START;
        }

        if (command == HeartbeatCommand.CMD_SHUTDOWN) { // run as shutdown command
            stop ();
        } else { // run as normal application
            runtime.buildRuntime ();
        }
    }

    /**
     * Exceptions from shutdown are only printed, so callers such as the failure path in
     * buildRuntime continue.
     */
    public void dispose () {
        try {
            shutdown ();
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
    }
}
