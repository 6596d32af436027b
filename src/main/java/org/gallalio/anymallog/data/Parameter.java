package org.gallalio.anymallog.data;

/**
 * Parameter definition which contain a key-value parameter and a data type
 */
public class Parameter<T> {
	/**
	 * Optional description; only the four-argument constructor sets it.
	 */
	private String parameterInfo = null;
	private String parameterName = null;
	private T parameterValue = null;
	/**
	 * String unless the constructor is given another type, and null if null is passed.
	 */
	private ValueType parameterValueType = ValueType.String;
	
	/**
	 * Constructor for parameter information
	 * 
	 * @param parameterName
	 *            Name of the parameter
	 * @param parameterValue
	 *            Value for the parameter
	 * @param parameterValueType
	 *            Type for the parameter {@link ValueType}
	 */
	public Parameter(final String parameterName, final T parameterValue, final ValueType parameterValueType) {
		setParameterName(parameterName);
		setParameterValue(parameterValue);
		setParameterValueType(parameterValueType);
	}
	
	public Parameter(String parameterName, T parameterValue, ValueType parameterValueType, String parameterInfo) {
		this(parameterName, parameterValue, parameterValueType);
		setParameterInfo(parameterInfo);
	}
	
	public void setParameterValue(final T parameterValue) {
		this.parameterValue = parameterValue;
	}
	
	public T getParameterValue() {
		return parameterValue;
	}
	
	public void setParameterValueType(final ValueType parameterValueType) {
		this.parameterValueType = parameterValueType;
	}
	
	public ValueType getParameterValueType() {
		return this.parameterValueType;
	}
	
	public void setParameterName(final String parameterName) {
		this.parameterName = parameterName;
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public void setParameterInfo(final String parameterInfo) {
		this.parameterInfo = parameterInfo;
	}
	
	public String getParameterInfo() {
		return parameterInfo;
	}
	
	/**
	 * Types of parameters which can be used to pars them
	 */
	public enum ValueType {
		/**
		 * The lowercase strings are what parse accepts.
		 */
		Long("long"),
		Double("double"),
		String("string"),
		Boolean("boolean");
		
		private final String stringValue;
		
		private ValueType(String stringValue) {
			this.stringValue = stringValue;
		}
		
		public String getStringValue() {
			return stringValue;
		}
		
		/**
		 * Case-sensitive match, for example "long" gives Long but "Long" gives null. Returns null
		 * for unknown or null input.
		 */
		public static ValueType parse(String stringValue) {
			ValueType foundType = null;
			for (ValueType entry : ValueType.values()) {
				if (entry.stringValue.equals(stringValue)) {
					foundType = entry;
					break;
				}
			}
			return foundType;
		}
	}
}
