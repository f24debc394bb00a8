package pl.com.torn.evvotix.lang.modules.annotations;

/**
 * Meanings of module method parameters.
 */
public enum PalioParamMeaning {
	OBJECT_CODE
}
