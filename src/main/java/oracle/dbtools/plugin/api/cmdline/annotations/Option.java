package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * One option of a {@link Command}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Option {
  String name();

  /**
   * @return false for a flag, which takes no value
   */
  boolean hasArgument() default true;

  TranslatableText description();
}
