/*
 * Rewraps each component from a registrar so that, when the component has a name, creating its
 * instance runs inside a trace section named after it. processRegistrar returns the components in
 * the registrar's order and passes unnamed components through unchanged.
 */
package app.firebase.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple {@link ComponentRegistrar} processor that wraps the factory of every named component in a
 * trace section named with the component name.
 */
public class TracedComponentRegistrar implements ComponentRegistrarProcessor {
    private static Object runInTraceSection(String traceName, Component<?> component, ComponentContainer container){
        try{
            // Because begin sits inside the try, end runs in finally even when the factory throws,
            // so sections stay balanced.
            TraceSection.begin(traceName);
            return component.getFactory().create(container);
        }finally {
            TraceSection.end();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> systemComponents = componentRegistrar.getComponents();
        List<Component<?>> processedComponents = new ArrayList<>();

        for(Component component : systemComponents){
            String componentName = component.getName();
            Component<?> processedComponent = component;
            if(componentName != null){
                // The lambda captures the original component, so runInTraceSection calls its own
                // factory rather than the wrapped one.
                processedComponent = component.withFactory(container -> runInTraceSection(componentName, component, container));
            }
            processedComponents.add(processedComponent);
        }
        return processedComponents;
    }
}
