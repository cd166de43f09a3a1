/*
 * Turns classes annotated with ICapRemoteService into Spring bean definitions in the given factory
 * and publishes them as routes in a ServiceRouteFrame. registerService is the entry point. It
 * resolves the implementation from the annotation and registers a local bean under the service
 * name. Then, if a port is configured for the annotation's protocol, it adds either an
 * RmiServiceExporter bean with one route, or one route per public instance method for JSON and
 * Hessian. The frame and class loader come from setters and must be set before registerService.
 * The local bean must be registered before the RMI exporter, which looks it up by name.
 */
package com.mivolix.cap.runtime.spring;

import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.FetchType;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.proxy.DynamicProxyFactory;
import com.mivolix.cap.runtime.proxy.JDKProxyFactory;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.stub.IDelegateFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.util.StringUtils;

/**
 * Registers a service route frame into spring context.
 */
public class ServiceRegister
{
 /*------[ Field ]-----------------------------------------------------------------------------------------------------*/

    private DefaultListableBeanFactory factory;           //Target container which frame to be registered.
    private ServiceRouteFrame frame;                      //Target service router frame
    private ClassLoader loader;                           //Target class loader
    private CapConfig configure;                          //Cap configure file, which detail the configurations
    private String localIp; //Local IP

    private final static Logger logger = Logger.getLogger(ServiceRegister.class);

 /*------[ Properties ]------------------------------------------------------------------------------------------------*/

    public ServiceRouteFrame getFrame() {
        return frame;
    }

    /**
     * The frame receives every route added by the register methods; it must be set before
     * registerService, since addItem is called on it.
     */
    public void setFrame(ServiceRouteFrame frame) {
        this.frame = frame;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Loader handed to Class.forName for the annotation's realization and factory class names;
     * when left null, forName falls back to the bootstrap loader.
     */
    public void setClassLoader(ClassLoader loader) {
        this.loader = loader;
    }

 /*------[ Constructor ]-----------------------------------------------------------------------------------------------*/

    public ServiceRegister(DefaultListableBeanFactory factory) {
        this.factory = factory;
        // Configuration is taken once here; it supplies the per-protocol port entries and the HTTP
        // path read later.
        this.configure = CapConfig.getInstance();
    }

 	/*------[ Register Local Service ]------------------------------------------------------------------------------------*/

    public void registerService(Class clz) throws Exception {

        //Non-Remote service
        if (!clz.isAnnotationPresent(ICapRemoteService.class)) {
            // Classes without the annotation are skipped without error, so callers can pass every
            // scanned class.
            logger.debug(clz.getCanonicalName() + " is not a CAP remote service, ignore it");
            return;
        }

        ICapRemoteService annotation = (ICapRemoteService) clz.getAnnotation(ICapRemoteService.class);
        String serviceName = annotation.name();
        // type is the service interface and stays null for a concrete class; the RMI path rejects
        // a null type, so a concrete class can only get JSON or Hessian routes.
        Class type = clz.isInterface() ? clz : null;
        Class cls = null;
        if (clz.isInterface()) {
            if (StringUtils.hasText(annotation.realization())) {
                // The realization class is loaded and initialized through the configured loader;
                // with an empty realization cls stays null and registerLocalService falls back to
                // the annotation's fetch type.
                cls = Class.forName(annotation.realization().trim(), true, loader);
            }
            // Rejects naming the annotation type itself as the implementation.
            if (cls == ICapRemoteService.class) {
                logger.warn("realization must not be ICapRemoteService");
                throw new UnsupportedOperationException("realization must not be ICapRemoteService");
            }
        } else {
            cls = clz;
        }
        ServiceType serviceType = annotation.type();
        ServiceProtocol serviceProtocol = annotation.protocol();

        // The name is checked only after class loading, so an unknown realization name fails with
        // ClassNotFoundException before this message can appear.
        if (!StringUtils.hasText(serviceName)) {
            throw new IllegalArgumentException("Service Name must not be empty!");
        }

        // The local bean is registered under the plain service name first; registerServiceAsRMI
        // reads that definition back by the same name.
        registerLocalService(cls, type, serviceName, annotation);

        StringBuilder sb = new StringBuilder("io.local.protocol.");
        // Builds the config key, e.g. a protocol whose text is RMI gives
        // io.local.protocol.rmi.port.
        sb.append(serviceProtocol.toString().toLowerCase()).append(".port");
        String port = sb.toString();
        // Without a port entry the local bean stays registered but no route is published; service
        // types other than RMI, JSON and Hessian also add no route.
        if (configure.hasEntry(port)) {
            int protocolPort = configure.getInt(port);
            if (serviceType == ServiceType.RMI) {
                registerServiceAsRMI(type, serviceName, protocolPort);
            } else if (serviceType == ServiceType.JSON || serviceType == ServiceType.Hessian) {
                registerServiceAsRAW(cls, type, serviceName, protocolPort, serviceType, annotation.protocol());
            }
        } else {
            logger.warn("Cap does not support " + serviceProtocol + " protocol");
        }
    }

 	/*------[ Register Local Service Private Methods ]--------------------------------------------------------------------*/

    private GenericBeanDefinition fetchServiceFromSpring(Class type, ICapRemoteService annotation) {
        // The implementation is looked up by bean name in the runtime's root factory, not in the
        // factory this register writes to.
        String ref = annotation.refName();
        if (!StringUtils.hasText(ref)) {
            throw new IllegalArgumentException("Can't not find realization for service " + annotation.name());
        }

        ConfigurableListableBeanFactory factory = CapRuntime.getInstance().getRootFactory();
        if (factory == null) {
            throw new IllegalArgumentException("There's no spring context present!");
        }
        // getBean creates or returns the named bean, which is then wrapped so that it exposes the
        // service interface.
        Object srcBean = factory.getBean(ref);
        return createObjectService(type, srcBean);
    }

    /**
     * Create Spring service
     *
     * @param type Service interface
     * @param cls  Service implementation
     * @return the bean definition of the service
     */
    private GenericBeanDefinition createService(Class type, Class cls) {
        GenericBeanDefinition definition = new GenericBeanDefinition();
        if (type != null) {         // As an exporter
            if (type.isAssignableFrom(cls)) {           //Already an interface, using the class directly.
                logger.debug(cls.getCanonicalName() + " implements " + type.getCanonicalName());
                definition.setBeanClass(cls);
            } else {
                // When cls does not implement the interface, a ProxyFactoryBean exposes type and
                // targets the object DynamicProxyFactory builds from cls and type.
                definition.setBeanClass(ProxyFactoryBean.class);
                MutablePropertyValues properties = definition.getPropertyValues();
                properties.addPropertyValue("proxyInterfaces", type);
                properties.addPropertyValue("target", DynamicProxyFactory.getProxy(cls, type));
                logger.debug("using class " + cls.getCanonicalName() + " as service target, proxy type is: "
                        + type.getCanonicalName());
            }
        } else {
            // With no interface, the class itself becomes the bean class.
            definition.setBeanClass(cls);
            logger.debug("register simple service: " + cls.getCanonicalName());
        }
        return definition;
    }

    /**
     * Create service use delegate factory
     *
     * @param type delegate type
     * @param raw  Service annotation data.
     * @return the bean definition of the service
     */
    private GenericBeanDefinition createServiceByFactory(Class type, ICapRemoteService raw) {
        // The factory class name comes from the annotation; the class must implement
        // IDelegateFactory and have a public no-argument constructor for newInstance.
        String factory = raw.factory();
        if (!StringUtils.hasText(factory)) {
            throw new IllegalArgumentException("Can't not find realization for service " + raw.name());
        }
        try {
            Class ft = Class.forName(factory, true, loader);
            if (!IDelegateFactory.class.isAssignableFrom(ft)) {
                throw new IllegalArgumentException(String.format("Invalid factory type: %s", factory));
            }
            IDelegateFactory delegate = (IDelegateFactory) ft.newInstance();
            // create is called once here, so the bean wraps a single object made at registration
            // time.
            Object target = delegate.create();

            return createObjectService(type, target);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * create service from an object
     *
     * @param type  service Interface type
     * @param bean The realization data.
     * @return the bean definition of the service
     */
    private GenericBeanDefinition createObjectService(Class type, Object bean) {
        Class cls = bean.getClass();
        GenericBeanDefinition definition = new GenericBeanDefinition();
        // Both interface branches build a ProxyFactoryBean exposing type. They differ only in the
        // target: the object itself when it already implements type, otherwise a JDKProxyFactory
        // proxy over it.
        if (type != null) {
            if (type.isAssignableFrom(cls)) {           //Already implements the interface, use the object as target.
                definition.setBeanClass(ProxyFactoryBean.class);
                MutablePropertyValues properties = definition.getPropertyValues();
                properties.addPropertyValue("proxyInterfaces", type);
                properties.addPropertyValue("target", bean);
            } else {
                definition.setBeanClass(ProxyFactoryBean.class);
                MutablePropertyValues properties = definition.getPropertyValues();
                properties.addPropertyValue("proxyInterfaces", type);
                properties.addPropertyValue("target", JDKProxyFactory.createProxy(bean, type));
            }
        } else {
            // Without an interface the object is only attached as the definition's source; no bean
            // class is set.
            definition.setSource(bean);
        }
        return definition;
    }

    /**
     * Registry a local service
     *
     * @param clz         The realization
     * @param type        The interface type.
     * @param serviceName the listener (service)name
     * @param annotation  The raw data of annotation.
     */
    private void registerLocalService(Class clz, Class type, String serviceName, ICapRemoteService annotation) {
        GenericBeanDefinition definition;
        // A null clz means an interface with no realization, so the annotation's fetch type
        // decides where the object comes from; any fetch type other than the two handled is
        // rejected.
        if (clz == null) {
            FetchType fetchType = annotation.fetchType();				//How to obtain the realization object.
            if (fetchType == FetchType.Fetch_From_Spring) {
                definition = fetchServiceFromSpring(type, annotation);
            } else if (fetchType == FetchType.Factory) {
                definition = createServiceByFactory(type, annotation);
            } else {
                throw new IllegalArgumentException("Can't not find realization for service " + serviceName);
            }
        } else {
            definition = createService(type, clz);
        }
        factory.registerBeanDefinition(serviceName, definition);
    }

    private void registerServiceAsRMI(Class type, String serviceName, int port) throws RemoteException {
        // RMI export needs an interface because the exporter's serviceInterface property is filled
        // from type.
        if (type == null) {
            throw new RemoteException("Remote Service must have an interface");
        }
        GenericBeanDefinition definition = new GenericBeanDefinition();
        definition.setBeanClass(RmiServiceExporter.class);
        MutablePropertyValues properties = definition.getPropertyValues();
        properties.addPropertyValue("serviceName", serviceName);
        properties.addPropertyValue("registryPort", port);
        properties.addPropertyValue("serviceInterface", type);
        BeanDefinition bean = factory.getBeanDefinition(serviceName);
        // The local definition is embedded as an inner bean named local.<name>. The exporter
        // itself is registered as cap.<name>, so it does not clash with the local bean already
        // under the plain name.
        properties.addPropertyValue("service", new BeanDefinitionHolder(bean, "local." + serviceName));
        factory.registerBeanDefinition("cap." + serviceName, definition);

        ServiceRouteItem route = new ServiceRouteItem();
        route.setMetric(0);                           //Use Zero as min metric
        route.setServiceName(serviceName);            //Service name
        route.setInterfaceName(type.getCanonicalName());   //interface
        route.setUrl("rmi://" + CapRuntime.getInstance().getLocalIp() + ":" + port + "/" + serviceName);
        route.setProtocol(ServiceProtocol.RMI);
        route.setPort(port);
        route.setType(ServiceType.RMI);
        frame.addItem(route);
        logger.debug("Service [" + serviceName + "] registered!");
    }

    /**
     * register a service to cap.
     *
     * @param clz         The realization
     * @param type        The interface type
     * @param serviceName The service name
     * @param port        The service port
     * @param serviceType The service type
     * @param svp         The service protocol
     * @throws Exception
     */
    private void registerServiceAsRAW(Class clz, Class type, String serviceName, int port,
                                      ServiceType serviceType, ServiceProtocol svp) throws Exception {

        /**
         * Determine the class to be stub object.
         */
        Class target = type == null ? clz : type;
        // getDeclaredMethods lists only methods declared by target itself, so inherited methods
        // get no route.
        Method[] methods = target.getDeclaredMethods();
        CapRuntime instance = CapRuntime.getInstance();     //CAP kernel Runtime.
        String appName = "";
        //根据自配置应用访问路径而扩展webapp环境下名称格式
        ServletContext servlet = instance.getServletContext();
        // A path prefix is used only for the HTTP protocol and only when running inside a servlet
        // container.
        if (svp == ServiceProtocol.Http && servlet != null) {
            appName = configure.getString("io.local.protocol.http.path");
            if (appName != null) {
                appName += '/';								//Append a '/' in right
            }
            // A configured path of "" becomes "/" above and is reset here, so URLs get no empty
            // segment; no configured path gives none either.
            if (appName == null || "/".equals(appName)) {
                appName = "";
            }
        }
        // Each method gets its own route, e.g. service order, method find, port 8080, HTTP path
        // app and a type whose text lowercases to json give
        // <protocol>://<ip>:8080/app/json/order/find.
        String targetType = serviceType.toString().toLowerCase();
        for (Method method : methods) {
            // only the public instance methods are the service's own
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()) || method.isSynthetic()) continue;
            String mName = method.getName();                                        //method name
            // Overloaded methods produce the same sName, and because the frame keys items by
            // service name, the later route replaces the earlier one.
            String sName = serviceName + "/" + mName;                               //service name
            String url = String.format("%s://%s:%d/%s%s/%s", svp.toString(),
                    instance.getLocalIp(), port, appName, targetType, sName);       //service url
            ServiceRouteItem route = new ServiceRouteItem();
            route.setMetric(0);                           //Use Zero as min metric
            route.setServiceName(sName);
            route.setInterfaceName(target.getCanonicalName());
            route.setUrl(url);
            // Links each per-method route back to the bean registered under the plain service
            // name.
            route.setLocalReferenceName(serviceName);
            route.setProtocol(svp);
            route.setPort(port);
            route.setType(serviceType);
            frame.addItem(route);
            logger.debug("service [" + sName + "] registered!");
        }
    }
}
