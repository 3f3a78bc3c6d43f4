// Stand-in for Forge's net.minecraftforge.eventbus.EventBus (the IEventBus implementation), for corpsebound's build and runs.
package net.minecraftforge.eventbus;

import java.io.InputStream;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> start = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(),
                        event -> invoke(method, receiver, event)));
            }
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, resolveType(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(eventType, priority, receiveCanceled, event -> consumer.accept((T) event)));
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority)); // stable: registration order within a priority
    }

    @Override
    public boolean post(Event event) {
        Listener[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray(new Listener[0]);
        }
        for (Listener listener : snapshot) {
            if (!listener.type().isInstance(event)) continue;
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            listener.handler().accept(event);
        }
        return event.isCanceled();
    }

    /**
     * Erasure hides a lambda's event type: a serializable lambda tells it through its SerializedLambda,
     * otherwise it is read from the caller's bytecode (the Consumer-making invokedynamic right before that addListener call).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> resolveType(Consumer<T> consumer) {
        try {
            String descriptor = null;
            ClassLoader loader = consumer.getClass().getClassLoader();
            try {
                Method replace = consumer.getClass().getDeclaredMethod("writeReplace");
                replace.setAccessible(true);
                descriptor = ((SerializedLambda) replace.invoke(consumer)).getInstantiatedMethodType();
            } catch (NoSuchMethodException notSerializable) {
                // Without writeReplace, the type is read from the caller's class file, so the
                // listener must be a lambda or method reference written as the last argument of an
                // addListener call on the caller's current line; otherwise this gives null and the
                // method throws, whereas Forge reads the type from the consumer's own class.
                StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                        .walk(frames -> frames.filter(f -> f.getDeclaringClass() != EventBus.class).findFirst()).orElseThrow();
                loader = caller.getDeclaringClass().getClassLoader();
                descriptor = lambdaTypeAt(caller);
            }
            if (descriptor != null) {
                Type[] args = Type.getArgumentTypes(descriptor);
                if (args.length == 1) return (Class<T>) Class.forName(args[0].getClassName(), false, loader);
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalArgumentException("Cannot resolve the event type of " + consumer, e);
        }
        throw new IllegalArgumentException("Cannot resolve the event type of " + consumer + "; pass the event class explicitly");
    }

    private static String lambdaTypeAt(StackWalker.StackFrame caller) throws java.io.IOException {
        Class<?> owner = caller.getDeclaringClass();
        ClassNode node = new ClassNode();
        try (InputStream in = owner.getResourceAsStream("/" + owner.getName().replace('.', '/') + ".class")) {
            if (in == null) return null;
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
        }
        for (MethodNode method : node.methods) {
            if (!method.name.equals(caller.getMethodName()) || !method.desc.equals(caller.getDescriptor())) continue;
            int line = -1;
            String found = null;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LineNumberNode number) line = number.line;
                if (insn.getOpcode() < 0) continue;
                // When two addListener calls share one line, both resolve to the first call's
                // lambda type.
                if (insn instanceof MethodInsnNode call && call.name.equals("addListener") && line == caller.getLineNumber() && found != null) {
                    return found;
                }
                // the listener is the call's last argument, so its lambda is made right before the call
                found = insn instanceof InvokeDynamicInsnNode indy && indy.desc.endsWith(")Ljava/util/function/Consumer;")
                        && indy.bsmArgs.length >= 3 && indy.bsmArgs[2] instanceof Type type ? type.getDescriptor() : null;
            }
        }
        return null;
    }
}
