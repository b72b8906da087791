/*
 * An unchecked exception type that adds no fields, constructors or methods to RuntimeException.
 */
package com.lanteza.wms.stream.record;

public class ParseException extends RuntimeException
{
}
