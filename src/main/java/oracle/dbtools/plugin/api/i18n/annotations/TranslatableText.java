package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A text looked up by id in the resource bundle named after type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {
  Class<?> type();

  String id();
}
