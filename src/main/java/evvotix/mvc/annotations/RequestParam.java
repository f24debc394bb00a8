package evvotix.mvc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Decides which request parameter has been used to invoke method.<br>
 * Expecting parameter type:
 * <ul>
 * <li>is simple type (e.g. integer, long, short, char, double, float, boolean)</li>
 * <li>object type or String</li>
 * </ul>
 * Above types must have implemented <code>valueOf</code> method  from <code>String</code> to suitable object or <code>constructOf</code> method.
 * Name of <code>valueOf</code> or <code>constructOf</code> method can be changed with att param.<br>
 * For simple types method is choosen by parameter. For example if parameter type is <code>int</code> <code>Integer.valueOf(String)</code> is invoked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {

	/**
	 * Parameter name in request.
	 */
	String name();
	
	/**
	 * Method name from <code>String</code> used to construct object.
	 */
	String value() default "";
	
	/**
	 * If method have few parameters then param/value telling if parameter is required or not.<br>
	 * If set to <code>true</code> and request doesn't contains param then <code>RequestParamException</code> will be thrown.
	 */
	boolean required() default true;
	
	/**
	 * If method parameter is <code>Date</code> then this field is used to format date.
	 */
	String format() default "";
	
	/**
	 * If method returns types as <code>java.util.Calendar</code> then <code>DateFormat</code> is not used to format <code>Date</code> field.
	 * In such cases evvotix expect that type will have method with parameter <code>String</code>, <code>java.util.Date</code> and param <code>Date</code> field.
	 * Value of this field tells evvotix how name this parameter (in order to invoke method with few parameters).
	 * e.g. <code>javax.xml.datatype.DatatypeFactory.newXMLGregorianCalendar(CharSequence,Date,Date)</code> can be used here <code>formatParam</code> should be set to <code>Date</code>
	 */
	String formatParam() default "";
}
