/*
 * Declares an empty class with no fields or methods.
 */
package pelvono.ritdbcharts.xcharts;

public class XYlineChart
{
}
