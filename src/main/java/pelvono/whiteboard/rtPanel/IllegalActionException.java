/*
 * A checked exception whose single constructor passes its message to Exception.
 */
package pelvono.whiteboard.rtPanel;

public class IllegalActionException extends Exception
{
  public IllegalActionException(String msg)
  {
    super(msg);
  }
}
