/*
 * Creates objects by reflection: newInstance finds a constructor marked @Inject and fills each
 * parameter through resolve, from a name-to-value map or a list of held instances. The factory
 * adds itself to that list, so a class it builds can receive the factory and build further
 * objects.
 */
package oracle.dbtools.common.di;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Builds objects through their {@link Inject} constructor, from named values and held instances.
 */
public final class Factory {
  public Factory(final Map<String, ?> named, final Object... instances) {
    this.named = named;
    this.instances = new ArrayList<>(Arrays.asList(instances));
    this.instances.add(this);
  }

  /**
   * A parameter marked {@link Named} gets the named value; any other gets the first held instance of
   * its type.
   */
  public <T> T newInstance(final Class<T> type) throws ReflectiveOperationException {
    // When several constructors are marked, the one used depends on the order
    // getDeclaredConstructors returns, which is not specified.
    for (final Constructor<?> ctor : type.getDeclaredConstructors()) {
      if (!ctor.isAnnotationPresent(Inject.class)) {
        continue;
      }
      final Parameter[] params = ctor.getParameters();
      final Object[] args = new Object[params.length];
      for (int i = 0; i < params.length; i++) {
        args[i] = resolve(type, params[i]);
      }
      // Lets a private or package-private constructor be called.
      ctor.setAccessible(true);
      return type.cast(ctor.newInstance(args));
    }
    throw new InstantiationException(type.getName() + " has no @Inject constructor");
  }

  private Object resolve(final Class<?> type, final Parameter param) throws InstantiationException {
    final Named name = param.getAnnotation(Named.class);
    if (name != null) {
      // A name that is present with a null value injects null; an absent name falls through to the
      // exception.
      if (named.containsKey(name.value())) {
        return named.get(name.value());
      }
    } else {
      for (final Object instance : instances) {
        if (param.getType().isInstance(instance)) {
          return instance;
        }
      }
    }
    throw new InstantiationException(type.getName() + ": nothing to inject for "
        + (name != null ? "@Named(\"" + name.value() + "\") " : "") + param.getType().getName());
  }

  private final Map<String, ?> named;
  private final List<Object> instances;
}
