/*
 * Replaces ${name} variables in a string with looked-up values. The plain forms resolve a name as
 * one of the keywords ERRORMESSAGE, INFOMESSAGE or NOWMS, and otherwise as a system property. The
 * XML forms look the name up with FindXML below the given element, then in the extra properties,
 * then in system properties, and finally fall back to a default written after a colon. Both
 * scanners work the same way: a backslash before $ emits the $ literally, and a name runs over a
 * fixed set of allowed characters. An unresolved name with no fallback is dropped from the output.
 */
package com.rentevio.util;

import java.util.Date;
import java.util.Properties;

import org.jdom.Element;

/**
 * General functions used to expand components of a string into variable
 * values. Any text within the string that looks like a variable, will be 
 * expanded into the backing value.
 * 
 */

public class ExpandString {
	
	/**
	 * Expand any system properties into a given string.
	 * 
	 */
    public static String expand(String inString) {
		// Both messages are null, so ERRORMESSAGE and INFOMESSAGE expand to nothing here.
		return expand(inString, (String) null, (String) null);
	}
    
    /**
     * Expand system properties and the ERRORMESSAGE, INFOMESSAGE and NOWMS
     * keywords into a given string.
     */
    public static String expand(String inString, 
                                String errorMessage,
                                String infoMessage) {
		StringBuffer outString = new StringBuffer();
		Properties properties = System.getProperties();
		// deref records that the previous character was an escaping backslash. It is cleared at
		// the end of every pass, so it only covers the next character.
		boolean deref = false;
		String fieldName, fieldValue;
		int i, n;

		// A null input gives null, not an empty string.
		if (inString == null) {
			return null;
		}
		
		char c;
		for (i = 0; i < inString.length(); i++) {
			c = inString.charAt(i);

			// a backslash only escapes a following $
			if (c == '\\' && i + 1 < inString.length() && inString.charAt(i + 1) == '$') {
				deref = true;
				continue;
			}

			if (c == '$' && deref == false) {
				// A $ that is not followed by { is copied as it is.
				if (i + 1 < inString.length() && inString.charAt(i + 1) == '{') {

					// ${ found
					// increment n if it is an alphanumeric or point
					for (n = (i + 2); n < inString.length(); n++) {
						if (Character.isLetterOrDigit(inString.charAt(n))
								|| inString.charAt(n) == '.') {
							continue;
						} else {
							break;
						}
					}

					// n should be now pointing to the right delimeter
					fieldName = inString.substring(i + 2, n);
					fieldValue = null;

					// see if it is a special keyword
					if (fieldName.equals("ERRORMESSAGE")) {
						fieldValue = errorMessage;
					} else if (fieldName.equals("INFOMESSAGE")) {
						fieldValue = infoMessage;
					} else if (fieldName.equals("NOWMS")) {
						// The current time in milliseconds since the epoch, written as decimal
						// digits.
						fieldValue = Long.toString(new Date().getTime());
					} else {
						fieldValue = properties.getProperty(fieldName);
					}
					// An unknown name contributes nothing, so "a${missing}b" becomes "ab".
					if (fieldValue != null) {
						outString.append(fieldValue);
					}
					
					// For "${a.b}x", n stops on '}', so fieldName is "a.b". Setting i to n lets
					// the loop's increment step past the brace, and scanning resumes at 'x'.
					i = n;
				}
                else {
                    outString.append(c);
                }
			}
            else {
                outString.append(c);
            }

			deref = false;
		}

        return outString.toString();
    }
    
    /**
     * Expand a given string, replacing any variables with the runtime values
     * as defined within the string. The runtime values may be defined within
     * the supplied XML content or within standard property files supplied
     * in the application environments.
     * 
     * @param inString contains the expression to expand
     * @param params contains the XML content
     * @return a new string with all variables expanded
     */
    public static String expand(String inString, Element params) {
        // Without extra properties, a name is looked up in the XML, then in system properties,
        // then in its default.
        return expand (inString, params, null);
    }
    
    /**
     * Expand a given string, replacing any variables with the runtime values
     * as defined within the string. The runtime values may be defined within
     * the supplied XML content or within standard property files supplied
     * in the application environments.
     * 
     * @param inString contains the expression to expand
     * @param params contains the XML content
     * @param userProps is a set of additional proporties to use
     * @return a new string with all variables expanded
     */
    public static String expand(String inString, 
                                Element params,
                                Properties userProps) {
        StringBuffer outString = new StringBuffer();
        Properties properties = System.getProperties();
        // Same escape rule as the keyword form: \${x} yields the literal text ${x}.
        boolean deref = false;
        String fieldName, fieldValue;
        int i, n;
        
        if (inString == null)
            return null;

        char c;
        for (i = 0; i < inString.length(); i++) {
            c = inString.charAt(i);
            
            // a backslash only escapes a following $
            if (c == '\\' && i + 1 < inString.length() && inString.charAt(i + 1) == '$') {
                deref = true;
                continue;
            }
            
            if (c == '$' && deref == false) {
                if (i + 1 < inString.length() && inString.charAt(i + 1) == '{') {
                    
                    // ${ found
                    // increment n while it is a character allowed in a variable name
                    for (n = (i + 2); n < inString.length(); n++) {
                        // Besides letters and digits, a name accepts '[' and ']' for FindXML
                        // attribute steps and ':' to mark a default, as well as '_', '@', space,
                        // '%', '*' and '.'.
                        if (Character.isLetterOrDigit(inString.charAt(n)) ||
                            inString.charAt(n) == '_' ||
                            inString.charAt(n) == '[' ||
                            inString.charAt(n) == ']' ||
                            inString.charAt(n) == '@' ||
                            inString.charAt(n) == ':' ||
                            inString.charAt(n) == ' ' ||
                            inString.charAt(n) == '%' ||
                            inString.charAt(n) == '*' ||
                            inString.charAt(n) == '.') {
                            continue;
                        }
                        else {
                            break;
                        }
                    }
                    
                    // n should be now pointing to the right delimeter
                    fieldName = inString.substring(i + 2, n);
                    fieldValue = null;
                                 
                    String field = null;
                    String defaultValue = null;
                    
                    // See if the variable has a default value
                    String[] tmp = fieldName.split(":", 2); // up to 2 parts
                    // Only the first colon splits, so "${a.b:x:y}" looks up a.b with the default
                    // "x:y". Every colon is consumed here, so an index suffix such as name:2
                    // reaches findXML as a default, never as part of the path.
                    if (tmp.length == 2) {
                        fieldName = tmp[0];
                        defaultValue = tmp[1];
                    }
                    
                    // Find the value from the various sources
                    if (params != null) {
                        // A non-null result from the XML takes precedence over every property
                        // source.
                        field = FindXML.findXML(fieldName, params);
                    }
                    
                    if (field != null) {
                        fieldValue = field;
                    }
                    else {
                        
                        // Try finding it in a properties file
                        if (userProps != null) {
                            // The extra properties are consulted before the system properties, so
                            // they can override them.
                            fieldValue = userProps.getProperty(fieldName);
                        }
                        
                        if (fieldValue == null) {
                            fieldValue = properties.getProperty(fieldName);
                        }
                    }
                    // The default applies only when every source came back null. For
                    // "${root.A.B.[id]:0}", a B with no id attribute expands to "0".
                    if (fieldValue == null && defaultValue != null) {
                        fieldValue = defaultValue;
                    }
                    if (fieldValue != null) {
                        outString.append(fieldValue);
                    }
                    i = n;
                }
                else {
                    outString.append(c);
                }
            }
            else {
                outString.append(c);
            }
            
            deref = false;
        }

        return outString.toString();
    }

}
