/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package tv.getsee.mobile;

public class Observer
{
}
