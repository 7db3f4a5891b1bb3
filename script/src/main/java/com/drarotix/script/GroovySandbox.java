/*
 * Guards sandboxed Groovy scripts at run time. Compiled scripts call the static hooks named by the
 * CALL_* constants, and each hook first enforces the thread's evaluation deadline, then checks the
 * class of the value it receives against ScriptPolicy. Deadlines live in a per-thread Evaluation
 * that enter opens and that closing the returned Scope undoes, so a scope must be closed on the
 * thread that opened it. Property reads over collections and arrays are bound to PropertyOwners or
 * read through CollectionMetaClass, and both check each element before the property is spread.
 * Checks that depend on the caller walk the stack for SandboxCode frames.
 */
package com.drarotix.script;

import com.drarotix.event.Observes;
import com.drarotix.events.ShutdownEvent;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyObject;
import groovy.lang.GroovySystem;
import groovy.lang.MetaBeanProperty;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.codehaus.groovy.reflection.CachedField;
import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.MethodClosure;
import org.codehaus.groovy.runtime.metaclass.MultipleSetterProperty;

/**
 * The run-time guard used for sandboxed scripts.
 *
 * <p>The {@code CALL_*} constants name the hooks a sandboxed script calls. Each hook checks the
 * class of the value it is handed against the {@link ScriptPolicy} and enforces the deadline of
 * the evaluation in progress.
 *
 * <p>The deadline is checked against a shared monotonic clock — refreshed every 10 ms by the
 * singleton {@code Clock} ticker — so a check costs one volatile read rather than a call to
 * {@link System#nanoTime()}.
 */
public final class GroovySandbox {

  /** Method that checks a value against the policy. */
  static final String CALL_CHECK = "check";

  /** Method that guards a spread call ({@code *.m()}). */
  static final String CALL_CHECK_SPREAD = "checkSpread";

  /** Method that guards a property read on the spread-access operator ({@code *.field}). */
  static final String CALL_CHECK_SPREAD_PROPERTY = "checkSpreadProperty";

  /** Name of the timeout guard method. */
  static final String CALL_TIMEOUT = "timeout";

  /** Method called with each newly constructed object. */
  static final String CALL_CONSTRUCTED = "constructed";

  /** Method that guards a property read ({@code obj.field}). */
  static final String CALL_CHECK_PROPERTY = "checkProperty";

  /** Method that converts a method closure ({@code this.&run}) to a policy-aware pointer. */
  static final String CALL_METHOD_POINTER = "methodPointer";

  /**
   * The evaluation in progress on this thread, or {@code null} when a script is not being
   * evaluated. {@link #enter(long)}/{@link #timeout()} open and guard evaluations.
   */
  private static final ThreadLocal<Evaluation> CURRENT = new ThreadLocal<>();

  /** Walks the stack looking for sandbox code frames. */
  private static final StackWalker STACK_WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  /**
   * Upper bound of a timeout in nanoseconds, so that adding it to the clock cannot overflow the
   * deadline comparison.
   */
  private static final long MAX_TIMEOUT_NANOS = Long.MAX_VALUE / 4;

  /**
   * Set once the shared clock ticker has started, so that shutdown does not load the clock only to
   * stop it.
   */
  private static volatile boolean clockStarted;

  GroovySandbox() {}

  /** Stops the shared clock ticker on application shutdown. */
  void onAppShutdown(@Observes ShutdownEvent event) {
    // Touching Clock runs its static initializer and starts the ticker thread, so it is stopped
    // only if a deadline check has already loaded it.
    if (clockStarted) {
      Clock.stop();
    }
  }

  /** An evaluation in progress: its absolute deadline on the {@link System#nanoTime()} scale. */
  private record Evaluation(long deadline) {}

  /**
   * Narrows AutoCloseable.close to throw no checked exception, so a try-with-resources over enter
   * needs no catch.
   */
  @FunctionalInterface
  public interface Scope extends AutoCloseable {
    @Override
    void close();
  }

  /** Opens an evaluation bounded by the system script timeout. */
  public static Scope enter() {
    // The policy timeout is in milliseconds, as enter(long) converts it; zero or less opens no new
    // deadline.
    return enter(policy().getTimeout());
  }

  /**
   * Opens an evaluation bounded by the given timeout, returning a scope that ends it. An enclosing
   * evaluation is kept — the effective deadline is the earliest of the two — and {@link
   * Scope#close()} restores it.
   */
  public static Scope enter(long timeout) {
    // The enclosing evaluation is captured before any change so that the returned scope can put it
    // back, even when this call sets nothing.
    final Evaluation previous = CURRENT.get();
    if (timeout > 0) {
      // The cap keeps the sum far from wrapping. For example, 500 ms entered at nanoTime
      // 1,000,000,000 gives a deadline of 1,500,000,000.
      long deadline = System.nanoTime() + Math.min(TimeUnit.MILLISECONDS.toNanos(timeout), MAX_TIMEOUT_NANOS);
      // Deadlines are compared by subtraction, which stays correct across nanoTime wraparound.
      // With an enclosing deadline of 1,200,000,000 the difference is -300,000,000, so the earlier
      // enclosing deadline is kept.
      if (previous != null && previous.deadline() - deadline < 0) {
        deadline = previous.deadline();
      }
      CURRENT.set(new Evaluation(deadline));
    }

    // Closing restores exactly the state found at entry, removing the thread-local when no
    // evaluation was open; nested scopes must close in reverse order of opening.
    return () -> {
      if (previous == null) CURRENT.remove();
      else CURRENT.set(previous);
    };
  }

  /**
   * Throws a {@link ScriptTimeoutException} once the evaluation in progress on this thread has
   * outlived its deadline; pass-through when no evaluation is open.
   */
  public static void timeout() {
    // The first call that finds an open evaluation loads Clock and so starts the ticker.
    final Evaluation evaluation = CURRENT.get();
    // Clock.now() trails real time by up to one 10 ms tick, so a timeout can fire that much after
    // the deadline. The test is strictly greater, so reaching the deadline exactly still passes.
    if (evaluation != null && Clock.now() - evaluation.deadline() > 0) {
      throw new ScriptTimeoutException();
    }
  }

  /** Monotonic clock publishing {@link System#nanoTime()} so a check reads a volatile field. */
  private static final class Clock {

    /**
     * Seeded when the class loads, so reads before the first tick see the load time.
     */
    private static volatile long now = System.nanoTime();
    /**
     * Cleared by stop, after which now() falls back to System.nanoTime() so deadlines keep working
     * without the ticker.
     */
    private static volatile boolean running = true;

    private static final ScheduledExecutorService TICKER =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              final Thread t = new Thread(r, "script-timeout-clock");
              // A daemon thread, so the ticker alone never keeps the JVM running.
              t.setDaemon(true);
              return t;
            });

    static {
      // The first tick comes 10 ms after loading and then one every 10 ms; the field is volatile
      // so checking threads see each tick.
      TICKER.scheduleAtFixedRate(() -> now = System.nanoTime(), 10, 10, TimeUnit.MILLISECONDS);
      // Set only after the task is scheduled, so onAppShutdown sees true only when there is a
      // ticker to stop.
      clockStarted = true;
    }

    static long now() {
      return running ? now : System.nanoTime();
    }

    static void stop() {
      // Cleared before the executor stops, so readers switch to nanoTime before now stops
      // advancing.
      running = false;
      TICKER.shutdownNow();
    }
  }

  /**
   * Enforces the timeout and checks the object's class against the policy: a class is checked as
   * itself, a reflected method or constructor by its declaring class, an array by its component
   * type. Sandbox code is not checked.
   */
  public static <T> T check(T obj) {
    // The deadline is enforced on every call, including for null, which passes through unchanged.
    timeout();
    if (obj == null) return obj;

    Class<?> klass = obj.getClass();
    // A Class value is checked as the type it names, so String.class is judged as String, not as
    // Class.
    if (obj instanceof Class<?> type) {
      klass = type;
    }
    // A reflected member must pass checkReflected and is then judged by its declaring class, so a
    // public Method of an allowed class passes.
    if (obj instanceof Executable executable) {
      checkReflected(executable);
      klass = executable.getDeclaringClass();
    }
    // Array dimensions are stripped, so a String[][] is checked as String.
    while (klass.isArray()) {
      klass = klass.getComponentType();
    }
    // SandboxCode classes and their subtypes skip the policy; every other class goes to
    // ScriptPolicy.check.
    if (!SandboxCode.class.isAssignableFrom(klass)) {
      policy().check(klass);
    }
    return obj;
  }

  /**
   * Checks the receiver of a property read and returns what the read goes through: the receiver
   * itself, or, for a collection or array whose elements carry the property, a {@link
   * PropertyOwners} binding those elements, each of them checked.
   */
  public static Object checkProperty(Object obj, String name) {
    // The receiver is checked first, so a disallowed container fails before any element is
    // touched.
    check(obj);
    return propertyOwner(obj, name, GroovySandbox::check);
  }

  private static Object propertyOwner(Object obj, String name, Consumer<Object> check) {
    // Null means the read targets obj itself: it is not a container, it has the property, or it
    // already reads through CollectionMetaClass.
    final Iterable<?> elements = ownerElements(obj, name);
    if (elements == null) return obj;

    // Owners are collected even when obj itself is returned, so every element is checked in both
    // cases.
    final PropertyOwners owners = collectOwners(obj, elements, name, check, null);
    // An object overriding getProperty is returned so that its own getProperty handles the read.
    return overridesGetProperty(obj) ? obj : owners;
  }

  /**
   * The elements of a collection or array that a read of the property addresses, or {@code null}
   * when the receiver is neither, has a readable property of that name itself ({@code length} for
   * an array), or, as a collection, answers any name through {@code get(String)}.
   */
  private static Iterable<?> propertyElements(Object obj, String name) {
    if (obj instanceof Collection<?> collection) {
      // The operators group as (named and own property) or readsAnyProperty. For a List, "empty"
      // resolves through isEmpty and is read from the list, while a name no list has is spread
      // over the elements; a collection with get(String) is never spread.
      return name != null && hasOwnProperty(obj, name) || readsAnyProperty(obj) ? null : collection;
    }
    if (obj instanceof Object[] array) {
      // For an array, "length" and any readable own property are read from the array; any other
      // name is spread over its elements.
      return name != null && ("length".equals(name) || hasOwnProperty(obj, name)) ? null
          : Arrays.asList(array);
    }
    // A Map is not a Collection, so it lands here and reads its own keys.
    return null;
  }

  /**
   * Like {@link #propertyElements}, but {@code null} for an object that already reads its
   * properties through {@code CollectionMetaClass}.
   */
  private static Iterable<?> ownerElements(Object obj, String name) {
    return readsThroughOverride(obj) ? null : propertyElements(obj, name);
  }

  /**
   * An object that overrides {@code getProperty} and whose meta-class is a {@code
   * CollectionMetaClass}.
   */
  private static boolean readsThroughOverride(Object obj) {
    // overridesGetProperty is true only for a GroovyObject, so the cast cannot fail.
    return overridesGetProperty(obj) && ((GroovyObject) obj).getMetaClass() instanceof CollectionMetaClass;
  }

  /** Whether the class overrides {@link GroovyObject#getProperty}. */
  private static final ClassValue<Boolean> GET_PROPERTY_OVERRIDES = new ClassValue<>() {
    @Override
    protected Boolean computeValue(Class<?> type) {
      try {
        // getMethod finds the public getProperty(String), whether declared or inherited. Any
        // declaring class other than GroovyObject counts, including a superclass override, and the
        // answer is cached per class.
        return type.getMethod("getProperty", String.class).getDeclaringClass() != GroovyObject.class;
      } catch (NoSuchMethodException e) {
        return false;
      }
    }
  };

  private static boolean overridesGetProperty(Object obj) {
    return obj instanceof GroovyObject && GET_PROPERTY_OVERRIDES.get(obj.getClass());
  }

  /**
   * Builds the owners of a property across the container's elements. Each element is checked
   * first, then added as is, or, when it is itself a collection or array, as its own owners — or
   * as the element itself when it overrides {@code getProperty}. {@code visited} guards against
   * cycles and is created on the first nesting.
   */
  private static PropertyOwners collectOwners(
      Object container,
      Iterable<?> elements,
      String name,
      Consumer<Object> check,
      Map<Object, PropertyOwners> visited) {
    final PropertyOwners owners = new PropertyOwners(container, name);
    // Registered before the loop so that an element leading back to this container reuses these
    // owners instead of recursing forever.
    if (visited != null) visited.put(container, owners);
    for (final Object element : elements) {
      // Each element is checked before it is inspected, so a disallowed element fails before its
      // own elements are reached.
      check.accept(element);
      final Iterable<?> nested = ownerElements(element, name);
      if (nested == null) {
        owners.elements.add(element);
      } else {
        if (visited == null) {
          // The identity map is created only when the first nested container appears, so flat
          // collections allocate none. Identity keeps equal but distinct lists apart.
          visited = new IdentityHashMap<>();
          visited.put(container, owners);
        }
        final PropertyOwners seen = visited.get(element);
        // For a list containing itself, the lookup returns the owners still being filled, so the
        // cycle stops after one level.
        final PropertyOwners collected = seen != null ? seen : collectOwners(element, nested, name, check, visited);
        // A nested container that overrides getProperty is kept as itself so that its own
        // getProperty serves the read, though its elements were still checked.
        owners.elements.add(overridesGetProperty(element) ? element : collected);
      }
    }
    return owners;
  }

  /**
   * The elements a property read is bound to. Reading the bound property, or any property the
   * container would spread over its elements, collects it from the elements; any other property is
   * read from the container, and every write goes to the container.
   */
  static final class PropertyOwners implements GroovyObject {

    private final Object container;
    private final String name;
    /**
     * Holds plain elements or nested PropertyOwners, and is filled only by collectOwners.
     */
    private final List<Object> elements = new ArrayList<>();

    private PropertyOwners(Object container, String name) {
      this.container = container;
      this.name = name;
    }

    @Override
    public Object getProperty(String name) {
      // The bound name, or a name the container would also spread, goes through getAt over the
      // elements, where nested PropertyOwners come back through this method. A name the container
      // answers itself, such as "empty" on a List, is read from the container.
      return !name.equals(this.name) && propertyElements(container, name) == null
          ? InvokerHelper.getProperty(container, name)
          : DefaultGroovyMethods.getAt(elements, name);
    }

    @Override
    public void setProperty(String name, Object value) {
      // Writes are never spread; the container receives them.
      InvokerHelper.setProperty(container, name, value);
    }

    @Override
    public MetaClass getMetaClass() {
      return InvokerHelper.getMetaClass(PropertyOwners.class);
    }

    @Override
    public void setMetaClass(MetaClass metaClass) {
      // The meta-class cannot be replaced, so every instance keeps the registry's PropertyOwners
      // meta-class.
      throw new UnsupportedOperationException();
    }
  }

  /** Whether the object has a readable property of that name: one with a getter, or an accessible field. */
  private static boolean hasOwnProperty(Object obj, String name) {
    // A bean or multi-setter property is unwrapped to its getter or to its backing field.
    Object prop = InvokerHelper.getMetaClass(obj).hasProperty(obj, name);
    if (prop instanceof MetaBeanProperty bean) {
      if (bean.getGetter() != null) return true;
      prop = bean.getField();
    } else if (prop instanceof MultipleSetterProperty multiple) {
      if (multiple.getGetter() != null) return true;
      prop = multiple.getField();
    }
    // A property with neither a getter nor a field this class can access, such as a private field
    // without a getter, counts as absent, so the read is spread over the elements.
    return prop instanceof CachedField field && isReadable(field, obj);
  }

  /** A Map, or an object with a {@code get(String)} method, answers any property name. */
  private static boolean readsAnyProperty(Object obj) {
    if (obj instanceof Map) return true;
    final MetaMethod get = InvokerHelper.getMetaClass(obj)
        .getMetaMethod("get", new Object[] {String.class});
    // Only a get with exactly one String parameter counts, so get(Object) does not.
    return get != null
        && get.getParameterTypes().length == 1
        && get.getParameterTypes()[0].getTheClass() == String.class;
  }

  private static boolean isReadable(CachedField field, Object obj) {
    final Field reflected = field.getCachedField();
    // canAccess takes null for a static field and the instance otherwise, and answers whether
    // GroovySandbox itself could read the field.
    return reflected.canAccess(Modifier.isStatic(reflected.getModifiers()) ? null : obj);
  }

  /** Returns the meta-class that reads a property of the collection from its elements. */
  public static MetaClass collectionMetaClass(Object collection) {
    // Cached per runtime class, so all instances of a class share one meta-class.
    return COLLECTION_META_CLASSES.get(collection.getClass());
  }

  private static final ClassValue<MetaClass> COLLECTION_META_CLASSES =
      new ClassValue<>() {
        @Override
        protected MetaClass computeValue(Class<?> type) {
          // Wraps the meta-class the registry holds for the class at first use; the cached wrapper
          // keeps that delegate.
          return new CollectionMetaClass(GroovySystem.getMetaClassRegistry().getMetaClass(type));
        }
      };

  /** Reads a property spread over the elements; everything else goes to the delegate. */
  static final class CollectionMetaClass extends DelegatingMetaClass {

    private CollectionMetaClass(MetaClass delegate) {
      super(delegate);
      initialize();
    }

    @Override
    public Object getProperty(Object object, String property) {
      // Both getProperty overloads route through readProperty, so either call path spreads
      // properties the same way.
      return readProperty(object, property, () -> super.getProperty(object, property));
    }

    @Override
    public Object getProperty(
        Class sender, Object receiver, String property, boolean isCallToSuper, boolean fromInsideClass) {
      return readProperty(
          receiver,
          property,
          () -> super.getProperty(sender, receiver, property, isCallToSuper, fromInsideClass));
    }

    private static Object readProperty(Object obj, String name, Supplier<Object> read) {
      final Iterable<?> elements = propertyElements(obj, name);
      // Own properties, get(String) collections and non-containers fall back to the delegate's
      // normal read.
      if (elements == null) return read.get();

      // Elements are checked only when sandbox code is on the stack, so other callers read
      // collections unchanged; the owners are then read across with getAt.
      return DefaultGroovyMethods.getAt(
          collectOwners(obj, elements, name, checkFromSandbox(), null).elements, name);
    }
  }

  /**
   * Like {@link #checkProperty}, but leaves the receiver unchecked and checks elements only when
   * called from sandbox code. When the receiver itself is returned, its elements are still checked.
   */
  static Object propertyOwnerFromSandbox(Object obj, String name) {
    // One consumer serves both passes, so this read walks the stack at most once.
    final Consumer<Object> check = checkFromSandbox();
    final Object owner = propertyOwner(obj, name, check);
    if (owner == obj) {
      // With a null name, propertyElements ignores own properties, so a collection or array that
      // is read from itself still has every element checked; a collection answering get(String) is
      // still skipped.
      final Iterable<?> elements = propertyElements(obj, null);
      if (elements != null) collectOwners(obj, elements, name, check, null);
    }
    return owner;
  }

  /** Returns the owners of the property across the collection's elements. */
  static List<Object> propertyOwnersFromSandbox(Collection<?> collection, String name) {
    // The collection is both container and element source; nested containers become nested
    // PropertyOwners.
    return collectOwners(collection, collection, name, checkFromSandbox(), null).elements;
  }

  /**
   * Checks an element the policy does not allow, but only when sandbox code is on the stack; the
   * stack is walked at most once per consumer.
   */
  private static Consumer<Object> checkFromSandbox() {
    // A one-slot array holds the cached answer because the lambda cannot reassign a captured
    // local; null means the stack has not been walked yet.
    final Boolean[] sandboxed = {null};
    return element -> {
      // Nulls and allowed or SandboxCode values return before any stack walk, so the walk runs
      // only for an element that would be checked.
      if (element == null || isAllowedReceiver(element)) return;
      if (sandboxed[0] == null) sandboxed[0] = isSandboxed();
      if (sandboxed[0]) check(element);
    };
  }

  /**
   * Whether the object's class (a class as itself, an array by its component type) is sandbox code
   * or allowed by the policy; a reflected method or constructor never is.
   */
  private static boolean isAllowedReceiver(Object obj) {
    // Reflected members never count as allowed, so they always reach check and its checkReflected
    // rule.
    if (obj instanceof Executable) return false;
    Class<?> klass = obj instanceof Class<?> type ? type : obj.getClass();
    while (klass.isArray()) klass = klass.getComponentType();
    return SandboxCode.class.isAssignableFrom(klass) || policy().allowed(klass);
  }

  /**
   * Replaces a closure referencing a method ({@code this.&run}) with {@link SandboxMethodPointer}
   * so a disallowed call is rejected when it is invoked; other values pass through untouched.
   */
  public static Object methodPointer(Object pointer) {
    // Other closures and values are returned as they are.
    return pointer instanceof MethodClosure closure ? new SandboxMethodPointer(closure) : pointer;
  }

  /** Called with each constructed object; the object is returned unchecked. */
  public static <T> T constructed(Object checkedType, T obj) {
    return obj;
  }

  /**
   * Rejects, when called from sandbox code, converting a value to a constructible type the policy
   * does not allow.
   */
  static void checkConversion(Class<?> type, Object value) {
    // Passes when there is no target type, the value is already an instance, the type is not
    // constructible, or the policy allows it.
    if (type == null
        || type.isInstance(value)
        || !isConstructible(type)
        || policy().allowed(type)) return;
    // The stack is walked only after those cheap tests fail.
    if (isSandboxed()) {
      throw new ScriptPolicyException(String.format("Conversion to '%s' not allowed.", type.getName()));
    }
  }

  /** A type that, once array dimensions are removed, is not primitive, an interface or sandbox code. */
  static boolean isConstructible(Class<?> type) {
    // Arrays are judged by their component type: int[][] ends at int and is not constructible, and
    // String[] is judged as String.
    Class<?> klass = type;
    while (klass.isArray()) klass = klass.getComponentType();
    return !klass.isPrimitive()
        && !klass.isInterface()
        && !SandboxCode.class.isAssignableFrom(klass);
  }

  /**
   * Rejects a reflected method or constructor that is not public, belongs to a non-public class,
   * or is a guarded method.
   */
  private static void checkReflected(Executable executable) {
    // All three tests must hold: a public member, a public declaring class and, for a Method, not
    // guarded by SandboxGuardedMethods. A public constructor of a public class passes.
    if (Modifier.isPublic(executable.getModifiers())
        && Modifier.isPublic(executable.getDeclaringClass().getModifiers())
        && (!(executable instanceof Method method) || !SandboxGuardedMethods.isGuarded(method))) return;
    throw new ScriptPolicyException(
        String.format(
            "Reflective access to '%s.%s' not allowed.",
            executable.getDeclaringClass().getName(), executable.getName()));
  }

  /**
   * Checks the receiver of a spread call ({@code *.m()}) and each of its elements, returning the
   * checked elements.
   */
  public static Object checkSpread(Object obj) {
    // A null receiver yields null without iterating.
    if (obj == null) return null;
    check(obj);
    final List<Object> elements = new ArrayList<>();
    // Each element is checked as it is copied, so a disallowed element stops the call partway; the
    // list returned holds the receivers the spread call then runs on.
    final Iterator<?> it = InvokerHelper.asIterator(obj);
    while (it.hasNext()) {
      elements.add(check(it.next()));
    }
    return elements;
  }

  /** Fans out a spread property access ({@code *.field}) with every per-element read policy-checked. */
  public static Object checkSpreadProperty(Object obj, String name) {
    if (obj == null) return null;
    check(obj);
    final List<Object> elements = new ArrayList<>();
    final Iterator<?> it = InvokerHelper.asIterator(obj);
    while (it.hasNext()) {
      // Each element goes through checkProperty, so a nested collection or array becomes its own
      // PropertyOwners.
      elements.add(checkProperty(it.next(), name));
    }
    return elements;
  }

  /** Denies the named operation when sandbox code is on the stack. */
  static void denyFromSandbox(String operation) {
    // Callers outside sandbox code run the operation unchanged.
    if (isSandboxed()) {
      throw new ScriptPolicyException(String.format("Method '%s' not allowed.", operation));
    }
  }

  /** Whether any frame on the current stack belongs to sandbox code. */
  private static boolean isSandboxed() {
    // The whole stack is searched, so sandbox code anywhere below this frame counts.
    // RETAIN_CLASS_REFERENCE is what allows getDeclaringClass on a frame.
    return STACK_WALKER.walk(frames -> frames.anyMatch(frame -> isSandboxClass(frame.getDeclaringClass())));
  }

  /** Whether {@code klass} is sandbox code. */
  private static boolean isSandboxClass(Class<?> klass) {
    return SandboxCode.class.isAssignableFrom(klass);
  }

  private static ScriptPolicy policy() {
    // Fetched on every call rather than held in a field.
    return ScriptPolicy.getInstance();
  }
}
