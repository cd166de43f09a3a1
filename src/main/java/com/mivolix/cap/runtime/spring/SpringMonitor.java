/*
 * Prints every bean definition of a Spring factory as nested text blocks. show walks the
 * definition names, and showBeanDefinition writes the type, the name and each property value.
 * Inner beans held in BeanDefinitionHolder values are printed by recursing with one more tab of
 * indent. Typed string values print their raw text; references and all other values print through
 * their toString.
 */
package com.mivolix.cap.runtime.spring;

import java.io.PrintWriter;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Monitor spring subContext and list details of the status of spring.
 */
@Deprecated
public class SpringMonitor
{
    /*------[ DefaultListableBeanFactory Factory for spring ]-------------------------------------------------------------*/

    private DefaultListableBeanFactory factory;

    public SpringMonitor(DefaultListableBeanFactory factory) {
        this.factory = factory;
    }

    /*------[ Show ]------------------------------------------------------------------------------------------------------*/

    public void show() {
        // The writer autoflushes on println, so output appears as each line is written.
        show(new PrintWriter(System.out, true));
    }

    public void show(PrintWriter writer) {
        String[] beanNames = factory.getBeanDefinitionNames();
        for (String beanName : beanNames) {
            writer.println("Bean - {");
            BeanDefinition definition = factory.getBeanDefinition(beanName);
            showBeanDefinition(definition, "", beanName, writer);
            writer.println("}");
        }
    }

    private void showBeanDefinition(BeanDefinition beanDefinition, String prefix, String name, PrintWriter writer) {
        // prefix grows by one tab per nesting level, so an inner bean's lines sit one column
        // deeper than its owner's.
        writer.printf("%s\tType - %s%n", prefix, beanDefinition.getBeanClassName());
        writer.printf("%s\tName - %s%n", prefix, name);
        MutablePropertyValues values = beanDefinition.getPropertyValues();
        for (PropertyValue value : values.getPropertyValues()) {
            String pName = value.getName();
            Object obj = value.getValue();
            writer.printf("%s\t%s - ", prefix, pName);
            if (obj instanceof TypedStringValue) {
                TypedStringValue typedValue = (TypedStringValue) obj;
                writer.println(typedValue.getValue());
            } else if (obj instanceof RuntimeBeanReference) {
                writer.println(obj);
            } else if (obj instanceof BeanDefinitionHolder) {
                // Inner beans, such as the local service wrapped by an RMI exporter definition,
                // open a brace block and recurse; the closing brace uses the outer prefix.
                writer.println('{');
                BeanDefinitionHolder holder = (BeanDefinitionHolder) obj;
                String innerName = holder.getBeanName();
                BeanDefinition definition = holder.getBeanDefinition();
                showBeanDefinition(definition, prefix + "\t", innerName, writer);
                writer.printf("%s\t}%n", prefix);
            } else {
                writer.println(obj);
            }
        }
    }
}
