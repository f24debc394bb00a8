package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * What a module method's parameter means to the designer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PalioParam {
	PalioParamMeaning meaning();
}
